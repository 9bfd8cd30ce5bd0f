package oms.ods.backup;

import oms.ods.language.LanguageManager;

import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

/**
 * The phone backup wizard. The first page (SelectItemPage) shows the phone's backup list and lets
 * the user choose from it; the second (WorkingPage) saves the chosen entries into one backup file.
 * Backuper is the phone's backup client; it is set before the dialog is created.
 */
public class BackupWizard extends Wizard implements IPageChangedListener {

	public ObexClientBackup Backuper;

	private SelectItemPage mSelectPage;

	private WorkingPage mWorkingPage;

	public BackupWizard() {
		setWindowTitle(LanguageManager.WorkingPage_Title);
	}

	@Override
	public void addPages() {
		mSelectPage = new SelectItemPage();
		addPage(mSelectPage);
		mWorkingPage = new WorkingPage();
		addPage(mWorkingPage);
	}

	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		// The list is asked for once the tree exists; null (no list) makes the page say why.
		mSelectPage.BuildList(Backuper.getBackupList());
	}

	@Override
	public void pageChanged(PageChangedEvent event) {
		if (event.getSelectedPage() == mWorkingPage) {
			mWorkingPage.start(mSelectPage.GetSelectedList());
		}
	}

	@Override
	public boolean performFinish() {
		return true;
	}

	@Override
	public boolean performCancel() {
		mWorkingPage.cancel();
		return true;
	}
}
