package oms.ods.backup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import oms.bru.services.BackupList;
import oms.bru.services.BackupListItem;
import oms.ods.language.LanguageManager;
import oms.ods.obex.client.BaseObexClientImp;
import oms.ods.syncml.StorePath;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * The backup wizard's second page: saves the entries chosen on SelectItemPage from the phone into
 * one backup file under the user data folder, shows the progress, then says where the file is.
 * The page is complete once the backup has ended, well or not.
 */
public class WorkingPage extends WizardPage implements BaseObexClientImp.WorkListener {

	private ProgressBar mProgress;

	private Label mResult;

	private Thread mWorker;

	private Display mDisplay;

	public WorkingPage() {
		super("workingPage");
		setTitle(LanguageManager.WorkingPage_Title);
		setDescription(LanguageManager.WorkingPage_Working);
	}

	public void createControl(Composite parent) {
		setPageComplete(false);
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayout(new GridLayout());
		setControl(container);
		mProgress = new ProgressBar(container, SWT.SMOOTH);
		mProgress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		mResult = new Label(container, SWT.WRAP);
		mResult.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	/**
	 * Starts saving the chosen list on a worker thread; only the first call does anything.
	 */
	public void start(final BackupList list) {
		if (mWorker != null || list == null) {
			return;
		}
		int total = 0;
		for (BackupListItem item : list.listItem) {
			total += item.listItemEntry.size();
		}
		mProgress.setMaximum(Math.max(total, 1));
		final File file = new File(StorePath.getBackupPath() + "backup_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip");
		mDisplay = getShell().getDisplay();
		final ObexClientBackup backuper = ((BackupWizard) getWizard()).Backuper;
		mWorker = new Thread(new Runnable() {
			public void run() {
				final boolean ok = backuper.DoBackup(list, file, WorkingPage.this);
				if (!ok) {
					file.delete();
				}
				asyncUi(new Runnable() {
					public void run() {
						if (ok) {
							setDescription(LanguageManager.WorkingPage_SavedIn);
							mResult.setText(file.getAbsolutePath());
						} else if (211 == backuper.getLastError()) {
							setDescription(LanguageManager.WorkingPage_SERVICE_BUSY);
						} else {
							setDescription(LanguageManager.WorkingPage_Failed);
						}
						mResult.getParent().layout();
						setPageComplete(true);
					}
				});
			}
		}, "backup");
		mWorker.start();
	}

	/**
	 * Stops a running backup after the entry in transfer; the unfinished file is removed.
	 */
	public void cancel() {
		if (mWorker != null) {
			mWorker.interrupt();
		}
	}

	@Override
	public void onWork(final long current, long total, long len) {
		asyncUi(new Runnable() {
			public void run() {
				mProgress.setSelection((int) current);
			}
		});
	}

	private void asyncUi(final Runnable r) {
		mDisplay.asyncExec(new Runnable() {
			public void run() {
				if (!mProgress.isDisposed()) {
					r.run();
				}
			}
		});
	}

	@Override
	public IWizardPage getPreviousPage() {
		// The chosen list has been trimmed for this backup, so there is no way back.
		return null;
	}
}
