/*
 * Sends a supk update file to a connected device as an OBEX PUT of type "supk" and drives the
 * desktop dialogs around it. CheckUpdate queries a download server on a background thread and
 * posts either a no-update notice or an offer that opens the update wizard on the UI thread.
 * DoUpdate(String) stores the path in mStrFile and runs this object inside a progress dialog; run
 * connects, streams the file, reports through onWork and leaves the outcome in mRet for the
 * caller. While a wizard is open, mCurWizard holds it so onDisconnect can cancel it.
 */
package oms.ods.supkupdate;

import android.util.Log;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.List;

import oms.ods.devinf.DevInfData;
import oms.ods.devinf.DeviceInfOperator;
import oms.ods.devinf.IDeviceInfListener;
import oms.ods.devinf.PhoneMessage;
import oms.ods.download.HttpDownloader;
import oms.ods.language.LanguageManager;
import oms.ods.obex.client.BaseObexClientImp;
import oms.ods.ui.DevicesManager;
import oms.ods.ui.ODSMessageDialog;
import oms.util.ShellHelper;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ObexClientSupkUpdate extends BaseObexClientImp implements
		ActionListener, BaseObexClientImp.WorkListener,
		IRunnableWithProgress, IDeviceInfListener {

	private static final String TAG = "ObexClientSupkUpdate";

	private static final byte[] MIME = "application/zip".getBytes();

	private static final byte[] TARGET = "c422fcd3-ea5c-414c-83ed-cde2deb824d6"
			.getBytes();

	private static final String TYPE = "supk";

	private Shell mShell;

	/**
	 * Result of the last send; run resets it to false first, so a failed or missing-file run
	 * leaves false and DoUpdate(String) shows no completion message.
	 */
	private boolean mRet = false;
	
	private Thread mUpdateWorker = null;

	private ProgressMonitorDialog mMonitorDialog;

	private IProgressMonitor mMonitor;

	/**
	 * Path handed from DoUpdate(String) to run, which executes on the progress dialog's worker
	 * thread.
	 */
	private String mStrFile;

	private NumberFormat mNumberFormat = NumberFormat.getNumberInstance();

	private SupkUpdateWizard mCurWizard;

	public ObexClientSupkUpdate(Shell shell) {
		super(TARGET, MIME);
		mShell = shell;
	}
	
	/**
	 * Registers this as a device-info listener before opening the wizard; the finally block clears
	 * mCurWizard and unregisters once open returns or throws, so onDisconnect stops targeting a
	 * closed wizard.
	 */
	public void DoUpdate() {
		final SupkUpdateWizard wizard = new SupkUpdateWizard();
		mCurWizard = wizard;
		WizardDialog dlg = new UpdateWizardDialog(mShell, wizard);
		wizard.curDlg = dlg;
		wizard.Updater = this;
		DeviceInfOperator.instance().registerListener(0, this);
		try {
			dlg.addPageChangedListener(wizard);
			dlg.addPageChangingListener(wizard);
			dlg.create();
			dlg.open();
		}finally {
			mCurWizard = null;
			DeviceInfOperator.instance().unregisterListener(this);
		}
	}
	
	private void infoNoUpdate(final HttpDownloader.ResultItems itemList) {
		// A null list selects the network-unavailable text; any other list, such as an empty one,
		// gets the no-update text.
		ODSMessageDialog omd = new ODSMessageDialog(
				mShell,
				LanguageManager.ObexClientSupkUpdate_Confirm,
				null,
				(itemList != null)?(LanguageManager.ObexClientSupkUpdate_noavailable):(LanguageManager.NetWork_noavailable),
				MessageDialog.INFORMATION, new String[] {
						LanguageManager.LABEL_OK }, 0);
		omd.open();
	}
	
	private void doUpdate(final HttpDownloader.ResultItems itemList) {
		ODSMessageDialog omd = new ODSMessageDialog(mShell,
						LanguageManager.ObexClientSupkUpdate_Confirm,
						null,
						LanguageManager.ObexClientSupkUpdate_available,
						MessageDialog.QUESTION,
						new String[] { LanguageManager.Label_Yes,
								LanguageManager.Label_No }, 0);
				
		// Only button 0, Yes, opens the wizard seeded with the found items; listener registration
		// and cleanup mirror DoUpdate().
		if (omd.open() == 0){
			DeviceInfOperator.instance().registerListener(0, this);
			try {
				final SupkUpdateWizard wizard = new SupkUpdateWizard(itemList);
				mCurWizard = wizard;
				WizardDialog dlg = new UpdateWizardDialog(mShell, wizard);
				wizard.curDlg = dlg;
				wizard.Updater = this;
				dlg.addPageChangedListener(wizard);
				dlg.addPageChangingListener(wizard);
				dlg.create();
				dlg.open();
			} finally {
				mCurWizard = null;
				DeviceInfOperator.instance().unregisterListener(this);
			}
		}
	}

	public boolean CheckUpdate(final String man, final String mod, final String build_version, final boolean showInfomation) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					final HttpDownloader hd = HttpDownloader.createDownloader();
					final HttpDownloader.ResultItems itemList = hd.GetImageInfo(man, mod, build_version);
					
					// No update is assumed when the list is null or empty or its first entry has a
					// null or blank name; only the first entry is checked.
					if ((itemList == null) || (itemList.size() == 0) || (itemList.get(0).name == null) || (itemList.get(0).name.trim().length() == 0)){
						if(showInfomation) {
							ShellHelper.safeAsyncCall(TAG, mShell,
									new Runnable() {
										public void run() {
											infoNoUpdate(itemList);
										}
									});
						}
						Log.d(TAG, String.format("No supk available for %s %s %s", man, mod, build_version)); 
						return ;
					} 
					Log.d(TAG, String.format("There is new supk available for %s %s %s", man, mod, build_version));
					ShellHelper.safeAsyncCall(TAG, mShell, new Runnable(){
						@Override
						public void run() {
							doUpdate(itemList);
						}
					});
					
				}catch (Exception e) {
					Log.e(TAG, e);
				}
			}
		}).start();
		// Returns before the check finishes, so true says nothing about whether an update exists.
		return true;
	}
	
	public void DoUpdateOld() { 
		FileDialog dlg = new FileDialog(mShell, SWT.OPEN);
		dlg.setText(LanguageManager.ObexClientSupkUpdate_SelectsupkFile);
		String fileName = dlg.open();
		if (fileName != null) {
			DoUpdate(fileName); 
		}
	}
	
	/**
	 * Synchronous send for callers that supply their own progress listener; returns false if the
	 * connection fails or the file is missing, and once connected it always disconnects and closes
	 * any opened stream.
	 */
	public boolean DoUpdate(String strFile, WorkListener workListener) {
		if (connect(DevicesManager.HOST, DevicesManager.PORT)) {
			FileInputStream fis = null;
			try { 
				fis = new FileInputStream(strFile);
				int index;
				// The name sent is the text after the last backslash, else after the last slash,
				// e.g. "C:\dl\a.supk" gives "a.supk"; with neither, index stays -1 and the whole
				// path is used.
				index = strFile.lastIndexOf('\\');
				if (-1 == index) {
					index = strFile.lastIndexOf('/');
				}
				String fileName = strFile.substring(index + 1);
				mRet = sendPut(fileName, TYPE, fis, workListener);
				
				return mRet;
			} catch (FileNotFoundException e) {
				Log.d(TAG, e);
				return false;
			} finally {
				disconnect();
				if (fis != null) { 
					try {
						fis.close();
					} catch (IOException e) {
						Log.d(TAG, e);
					}
				}
			}
		}
		return false;
	}

	public void DoUpdate(String strFile) {
		this.mStrFile = strFile;
		// Returns after run finishes, so mRet then holds the send result.
		OpenProcessDialog();
		if (mRet){
			ODSMessageDialog omd = new ODSMessageDialog(mShell,
					LanguageManager.ObexClientSupkUpdate_Info,
					null,
					LanguageManager.ObexClientSupkUpdate_Filecompletecheckphone,
					MessageDialog.INFORMATION, new String[] { 
							LanguageManager.LABEL_OK }, 0);
			omd.open();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (mUpdateWorker != null) {
			setInterupt();
			mUpdateWorker.interrupt();
			try {
				mUpdateWorker.wait();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}

	private void OpenProcessDialog() {
		mMonitorDialog = new ProgressMonitorDialog(mShell);
		try {
			mMonitorDialog.run(true, true, this);
		} catch (InvocationTargetException e) {
			Log.d(TAG, e);
		} catch (InterruptedException e) {
			Log.d(TAG, e);
		}
	}

	private void CloseProgressDialog() {
		if (mMonitorDialog != null) {
			if (mMonitor != null) {
				mMonitor.done();
			}
			mMonitorDialog.close();
			mMonitorDialog = null;
		}
	}

	@Override
	public void onWork(long current, long total, long len) {
		// Progress arrives from sendPut; current and total are formatted in the default locale,
		// e.g. 1234567 as "1,234,567" in English, and len advances the bar.
		if (mMonitor != null) {
			if (!mMonitor.isCanceled()) {
				String str = mNumberFormat.format(current) + " bytes complete, " + mNumberFormat.format(total) + " bytes total";
				mMonitor.setTaskName(str);
				mMonitor.worked((int)len);
			} else {
				setInterupt();
			}
		}
	}

	@Override
	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		this.mMonitor = monitor;

		this.mRet = false;
		if (this.mMonitor != null) {
			if (connect(DevicesManager.HOST, DevicesManager.PORT)) {
				String strFile = this.mStrFile;
				FileInputStream fis = null; 
				try { 
					fis = new FileInputStream(strFile);
					int index = strFile.lastIndexOf('\\');
					if (-1 == index) {
						index = strFile.lastIndexOf('/');
					}
					String fileName = strFile.substring(index + 1);
					try {
						// The task total is the stream's available byte count, which the len
						// values from onWork then fill.
						this.mMonitor.beginTask("", fis.available());
					} catch (IOException e) {
						Log.d(TAG, e);
					}
					mRet = sendPut(fileName, TYPE, fis, this);
				} catch (FileNotFoundException e1) { 
					// On a missing file the connection and dialog are closed here and the method
					// returns early; the finally block then has no stream to close.
					Log.d(TAG, e1.toString());						
					disconnect();
					CloseProgressDialog();
					return;
				} finally {
					if (fis != null) { 
						try {
							fis.close();
						} catch (IOException e) { 
							Log.d(TAG, e);
						}
					} 
				}
				disconnect();
				CloseProgressDialog();
			}
		}
	}

	@Override
	public void onConnected() { 
	}
	
	/**
	 * Posts a forced cancel of the open wizard to the UI thread; with no wizard open it does
	 * nothing.
	 */
	@Override
	public void onDisconnect() {
		// Kept here: the dialog's close clears mCurWizard, maybe before the posted cancel runs.
		final SupkUpdateWizard wizard = mCurWizard;
		if (wizard != null) {
			ShellHelper.safeAsyncCall(TAG, mShell, new Runnable() {
				@Override
				public void run() {
					wizard.forceCancel();
				}
			});
		}
	}

	@Override
	public void onGetDevInf(DevInfData devInfData) {
	}

	@Override
	public void onMessage(List<PhoneMessage> msg) {
	}
}
