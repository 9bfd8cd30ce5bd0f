package oms.ods.ui.contacts;

import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.ui.ODSButton;
import oms.ods.ui.ODSButtonFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The bar over the contacts list with New, Edit and Delete in a row from the left;
 * ContactsViewer carries them out.
 */
public class ContactsTopPanel extends Composite {

	public ODSButton newButton;
	public ODSButton editButton;
	public ODSButton deleteButton;

	public ContactsTopPanel(Composite parent, int style) {
		super(parent, style);
		setBackgroundImage(Res.image("top_panel_bg.png"));
		RowLayout layout = new RowLayout();
		layout.marginTop = 6;
		layout.marginLeft = 8;
		layout.spacing = 6;
		setLayout(layout);
		newButton = createButton(LanguageManager.CONTACT_NEW);
		editButton = createButton(LanguageManager.CONTACT_EDIT);
		deleteButton = createButton(LanguageManager.CONTACT_DELETE);
	}

	private ODSButton createButton(String text) {
		ODSButton button = ODSButtonFactory.createActionButton(this, SWT.NONE, null, text);
		button.setLayoutData(new RowData(90, 28));
		return button;
	}
}
