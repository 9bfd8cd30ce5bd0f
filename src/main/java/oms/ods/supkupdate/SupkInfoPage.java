/*
 * Lays out the offered update as label and value rows in a two-column grid, reading only the
 * ResultItem passed in; nothing on the page can be edited.
 */
package oms.ods.supkupdate;

import java.text.NumberFormat;

import oms.ods.download.HttpDownloader;
import oms.ods.language.LanguageManager;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The first page of the update wizard: the name, version, size and description of the update
 * the server offers.
 */
public class SupkInfoPage extends WizardPage {

	private HttpDownloader.ResultItem mItem;

	public SupkInfoPage(HttpDownloader.ResultItem item) {
		super("SupkInfoPage");
		mItem = item;
		setTitle(LanguageManager.SupkUpdateWizard_Update);
		setDescription(LanguageManager.SupkUpdateWizard_UpdateDescription);
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		// Each label takes the left cell and its value the right, so cells must be added in pairs.
		container.setLayout(new GridLayout(2, false));
		setControl(container);
		addRow(container, LanguageManager.SupkUpdateWizard_Name, mItem.name);
		addRow(container, LanguageManager.SupkUpdateWizard_Version, mItem.version);
		// Formatted with the locale's digit grouping, so 1234567 shows as 1,234,567 in an English
		// locale.
		addRow(container, LanguageManager.SupkUpdateWizard_Size,
				NumberFormat.getNumberInstance().format(mItem.size));
		new Label(container, SWT.NONE).setText(LanguageManager.SupkUpdateWizard_Description);
		Text desc = new Text(container, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.BORDER
				| SWT.V_SCROLL);
		desc.setLayoutData(new GridData(GridData.FILL_BOTH));
		// SWT's setText refuses null, so a missing description becomes the empty string.
		desc.setText(mItem.descrription == null ? "" : mItem.descrription);
	}

	private void addRow(Composite container, String label, String value) {
		new Label(container, SWT.NONE).setText(label);
		// Same null guard: a missing name or version gives an empty cell.
		new Label(container, SWT.NONE).setText(value == null ? "" : value);
	}
}
