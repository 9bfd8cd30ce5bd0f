package oms.ods.ui;

import oms.ods.language.LanguageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * A progress window with a message, a bar and Cancel, for work that runs on another thread.
 * createWidgets runs on the UI thread; every other method may be called from the worker, and
 * posts its change to the UI thread. Cancel, or closing the window, only raises isCancel: the
 * worker stops at its next check and calls opEnd, which closes the window.
 */
public class OperationProgress {

	private final String mTitle;
	private Display mDisplay;
	private Shell mShell;
	private Label mMessage;
	private ProgressBar mBar;
	private Button mCancelButton;
	private volatile boolean mCancel = false;

	public OperationProgress(String title) {
		mTitle = title;
	}

	public void createWidgets(Shell parent) {
		mDisplay = parent.getDisplay();
		mShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		mShell.setText(mTitle);
		mShell.setLayout(new GridLayout(1, false));
		mMessage = new Label(mShell, SWT.NONE);
		mMessage.setText(mTitle);
		mMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		mBar = new ProgressBar(mShell, SWT.SMOOTH);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 320;
		mBar.setLayoutData(data);
		mCancelButton = new Button(mShell, SWT.PUSH);
		mCancelButton.setText(LanguageManager.SYNC_SELECT_CANCEL);
		mCancelButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		mCancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				cancel();
			}
		});
		mShell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				event.doit = false;
				cancel();
			}
		});
		mShell.pack();
		mShell.open();
	}

	private void cancel() {
		mCancel = true;
		mCancelButton.setEnabled(false);
	}

	public void setMaxProgressBar(final int max) {
		post(new Runnable() {
			public void run() {
				mBar.setMaximum(Math.max(max, 1));
			}
		});
	}

	public void worked(final int value) {
		post(new Runnable() {
			public void run() {
				mBar.setSelection(value);
			}
		});
	}

	public void sendSyncMsg(final String msg) {
		post(new Runnable() {
			public void run() {
				mMessage.setText(msg);
			}
		});
	}

	public boolean isCancel() {
		return mCancel;
	}

	public void opEnd() {
		post(new Runnable() {
			public void run() {
				mShell.dispose();
			}
		});
	}

	private void post(final Runnable runnable) {
		if (mDisplay.isDisposed()) {
			return;
		}
		mDisplay.asyncExec(new Runnable() {
			public void run() {
				if (!mShell.isDisposed()) {
					runnable.run();
				}
			}
		});
	}
}
