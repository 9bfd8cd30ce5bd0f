/*
 * Shows a caption bar over a read-only, wrapping, scrolling text pane. showContact fills the pane
 * with one "caption: value" line per field, and showSelectionCount replaces those lines with a
 * count.
 */
package oms.ods.ui.contacts;

import oms.ods.GlobalSettings;
import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.syncml.datastore.contacts.ContactStructure;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The pane under the sash: the selected contact's details, or how many are selected.
 */
public class ContactsBottomPanel extends Composite {

	private StyledText mDetails;

	public ContactsBottomPanel(Composite parent, int style) {
		super(parent, style);
		setLayout(new FormLayout());

		CLabel label = new CLabel(this, SWT.NONE);
		label.setBackground(Res.image("detail_label_bg.png"));
		label.setText("   " + LanguageManager.CONTACT_DETAIL_INFO);
		label.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 0);
		label.setLayoutData(data);

		mDetails = new StyledText(this, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		mDetails.setBackground(Res.getColor("detailsBackgroundColor"));
		mDetails.setLeftMargin(10);
		mDetails.setTopMargin(10);
		mDetails.setLineSpacing(2);
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		// Attaching the top to the label keeps the text below the caption bar however tall the
		// label is, while the other three sides fill the rest of the panel.
		data.top = new FormAttachment(label, 0);
		data.bottom = new FormAttachment(100, 0);
		mDetails.setLayoutData(data);
	}

	/**
	 * Null clears the details. The blocked line shows only where contacts can be blocked.
	 */
	public void showContact(ContactStructure contact) {
		if (contact == null) {
			mDetails.setText("");
			return;
		}
		StringBuffer text = new StringBuffer();
		line(text, LanguageManager.CONTACT_EDITOR_DISPLAYNAME, contact.getDisplayName());
		line(text, LanguageManager.CONTACT_EDITOR_FIRSTNAME, contact.getFirstName());
		line(text, LanguageManager.CONTACT_EDITOR_LASTNAME, contact.getLastName());
		if (GlobalSettings.getHasBlockName()) {
			// The boolean becomes the localized Yes or No label, not true or false.
			line(text, LanguageManager.CONTACT_EDITOR_BLOCKED, contact.getBlocked()
					? LanguageManager.Label_Yes : LanguageManager.Label_No);
		}
		mDetails.setText(text.toString());
	}

	private static void line(StringBuffer text, String caption, String value) {
		// A null value prints as nothing after the colon, so the line is still written and the
		// order of fields stays the same.
		text.append(caption).append(": ").append(value == null ? "" : value).append("\n");
	}

	public void showSelectionCount(int count) {
		// This replaces any details shown; a count of 3 gives "3 " followed by the multi-selection
		// text, with no caption lines.
		mDetails.setText(count + " " + LanguageManager.NOTE_MULTI_SELECTION_DESC);
	}
}
