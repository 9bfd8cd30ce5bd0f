package oms.ods.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * A small window with a text and a progress bar, shown in the middle of the screen while a task
 * runs on the UI thread.
 */
public class CstmProgressDlg {

	protected Shell mShell;
	protected Label mLabel;
	private ProgressBar mProgressBar;

	public CstmProgressDlg(Shell parent, int style) {
		mShell = new Shell(parent, style | SWT.ON_TOP);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 20;
		layout.marginHeight = 16;
		layout.verticalSpacing = 12;
		mShell.setLayout(layout);

		mLabel = new Label(mShell, SWT.CENTER | SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 320;
		mLabel.setLayoutData(data);

		mProgressBar = new ProgressBar(mShell, SWT.HORIZONTAL | SWT.SMOOTH);
		mProgressBar.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));
	}

	public void setText(String text) {
		mShell.setText(text);
		mLabel.setText(text);
	}

	/**
	 * Shows the window, runs task on this thread and closes the window when the task ends.
	 */
	public void open(Runnable task) {
		mShell.pack();
		Rectangle screen = mShell.getDisplay().getPrimaryMonitor().getBounds();
		Rectangle bounds = mShell.getBounds();
		mShell.setLocation(screen.x + (screen.width - bounds.width) / 2,
				screen.y + (screen.height - bounds.height) / 2);
		mShell.open();
		flush();
		try {
			task.run();
		} finally {
			mShell.dispose();
		}
	}

	/**
	 * progress runs from 0 to 100; the window shows it at once.
	 */
	public void setProgress(int progress) {
		mProgressBar.setSelection(progress);
		flush();
	}

	/**
	 * The task holds the UI thread, so pending paints are handled here.
	 */
	private void flush() {
		Display display = mShell.getDisplay();
		while (display.readAndDispatch()) {
		}
	}
}
