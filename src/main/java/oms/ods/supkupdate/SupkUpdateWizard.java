package oms.ods.supkupdate;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import oms.ods.download.HttpDownloader;
import oms.ods.language.LanguageManager;
import oms.ods.obex.client.BaseObexClientImp;

import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;

/**
 * The phone software update wizard. With the server's list it shows the update, downloads it
 * into the upgrade folder (a part-downloaded file goes on where it stopped) and checks its MD5,
 * then sends it to the phone; without a list it sends a .supk file the user chooses. The work
 * starts when its page is shown (the dialog's page-changed notice) and runs on its own thread.
 */
public class SupkUpdateWizard extends Wizard implements IPageChangedListener,
		IPageChangingListener {

	private static final String TAG = "SupkUpdateWizard";

	public WizardDialog curDlg;

	public ObexClientSupkUpdate Updater;

	private HttpDownloader.ResultItems mItemList;

	private HttpDownloader mDownloader;

	private SupkFilePage mFilePage;

	private SupkProgressPage mDownloadPage;

	private SupkProgressPage mSendPage;

	private String mFile;

	private volatile Thread mWorker;

	private volatile boolean mSending;

	public SupkUpdateWizard() {
		setWindowTitle(LanguageManager.ObexClientSupkUpdate_Confirm);
	}

	public SupkUpdateWizard(HttpDownloader.ResultItems itemList) {
		this();
		mItemList = itemList;
	}

	@Override
	public void addPages() {
		if (mItemList != null) {
			addPage(new SupkInfoPage(mItemList.get(0)));
			mDownloadPage = new SupkProgressPage("DownloadPage",
					LanguageManager.SupkUpdateWizard_Download);
			addPage(mDownloadPage);
		} else {
			mFilePage = new SupkFilePage();
			addPage(mFilePage);
		}
		mSendPage = new SupkProgressPage("SendPage", LanguageManager.SupkUpdateWizard_Send);
		addPage(mSendPage);
	}

	@Override
	public void handlePageChanging(PageChangingEvent event) {
		// No page is left while its transfer runs.
		if (mWorker != null) {
			event.doit = false;
		} else if (event.getCurrentPage() == mFilePage) {
			mFile = mFilePage.getFile();
		}
	}

	@Override
	public void pageChanged(PageChangedEvent event) {
		if (event.getSelectedPage() == mDownloadPage) {
			mDownloadPage.start(LanguageManager.SupkUpdateWizard_Downloading);
			startWork(new Runnable() {
				public void run() {
					download();
				}
			});
		} else if (event.getSelectedPage() == mSendPage) {
			mSendPage.start(LanguageManager.SupkUpdateWizard_Sending);
			startWork(new Runnable() {
				public void run() {
					send();
				}
			});
		}
	}

	private void startWork(final Runnable work) {
		mWorker = new Thread(new Runnable() {
			public void run() {
				try {
					work.run();
				} finally {
					mWorker = null;
				}
			}
		}, TAG);
		mWorker.start();
	}

	private void download() {
		HttpDownloader.ResultItem item = mItemList.get(0);
		mDownloader = HttpDownloader.createDownloader();
		mFile = mDownloader.getDefaultImageName(item);
		boolean ok = mDownloader.downloadImageItem(mItemList.Vendor, mItemList.Model,
				mItemList.Version, item, mFile, new HttpDownloader.DownloadListener() {
					public void onWork(long downloadedSize, long totalSize) {
						mDownloadPage.setProgress(downloadedSize, totalSize);
					}
				});
		if (!ok) {
			mDownloadPage.finish(false, LanguageManager.SupkUpdateWizard_DownloadFailed);
		} else if (item.MD5 != null && !item.MD5.equalsIgnoreCase(md5(mFile))) {
			// A damaged file is not resumed: the next try downloads it anew.
			new File(mFile).delete();
			mDownloadPage.finish(false, LanguageManager.SupkUpdateWizard_MD5Failed);
		} else {
			mDownloadPage.finish(true, LanguageManager.SupkUpdateWizard_DownloadDone);
		}
	}

	private void send() {
		final long size = new File(mFile).length();
		mSending = true;
		boolean ok = Updater.DoUpdate(mFile, new BaseObexClientImp.WorkListener() {
			public void onWork(long current, long total, long len) {
				mSendPage.setProgress(current, size);
			}
		});
		mSending = false;
		mSendPage.finish(ok, ok ? LanguageManager.ObexClientSupkUpdate_Filecompletecheckphone
				: LanguageManager.SupkUpdateWizard_SendFailed);
	}

	static String md5(String fileName) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new DigestInputStream(new FileInputStream(fileName), md);
			try {
				in.transferTo(OutputStream.nullOutputStream());
			} finally {
				in.close();
			}
			return HexFormat.of().formatHex(md.digest());
		} catch (IOException e) {
			Log.e(TAG, e);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e);
		}
		return null;
	}

	/** Stops a running download or send; a stopped download goes on from there next time. */
	private void stopWork() {
		if (mDownloader != null) {
			mDownloader.stopDownload();
		}
		if (mSending) {
			Updater.setInterupt();
		}
	}

	@Override
	public boolean performCancel() {
		stopWork();
		return true;
	}

	@Override
	public boolean performFinish() {
		return true;
	}

	/** Cancels the wizard from outside, as when the phone goes away. */
	public void forceCancel() {
		// Closing the dialog cancels the wizard (performCancel), which stops the work.
		if (curDlg != null && curDlg.getShell() != null && !curDlg.getShell().isDisposed()) {
			curDlg.close();
		}
	}
}
