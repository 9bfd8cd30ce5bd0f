/*
 * Asks for the .supk file to send, typed into a text field or filled in from a file dialog, and
 * keeps the page's complete flag in step with that text; getFile hands back the trimmed path.
 */
package oms.ods.supkupdate;

import java.io.File;

import oms.ods.language.LanguageManager;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * The first page of the update wizard without a server list: the .supk file to send. The page
 * is complete while the text names an existing file.
 */
public class SupkFilePage extends WizardPage {

	private Text mFileText;

	public SupkFilePage() {
		super("SupkFilePage");
		setTitle(LanguageManager.ObexClientSupkUpdate_SelectsupkFile);
		setDescription(LanguageManager.SupkUpdateWizard_SelectDescription);
		// Starts incomplete so the wizard cannot move on before a file is named.
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayout(new GridLayout(2, false));
		setControl(container);
		mFileText = new Text(container, SWT.BORDER);
		mFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Each edit, typed or set by the browse button, rechecks the trimmed path; a folder or a
		// missing path leaves the page incomplete.
		mFileText.addModifyListener(e -> setPageComplete(new File(getFile()).isFile()));
		Button browse = new Button(container, SWT.PUSH);
		browse.setText(LanguageManager.SupkUpdateWizard_Browse);
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
				dlg.setText(LanguageManager.ObexClientSupkUpdate_SelectsupkFile);
				// The second filter lets the user pick a file with any extension.
				dlg.setFilterExtensions(new String[] { "*.supk", "*.*" });
				String fileName = dlg.open();
				// A cancelled dialog gives null and leaves the text as it was.
				if (fileName != null) {
					mFileText.setText(fileName);
				}
			}
		});
	}

	public String getFile() {
		return mFileText.getText().trim();
	}
}
