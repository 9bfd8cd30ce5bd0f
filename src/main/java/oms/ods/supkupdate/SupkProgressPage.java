package oms.ods.supkupdate;

import java.text.NumberFormat;

import oms.ods.language.LanguageManager;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * A page of the update wizard that shows a transfer: a progress bar, the bytes done and, at the
 * end, the outcome in its description or error message. The wizard runs the transfer and reports to it from any thread; the page is
 * complete when the transfer has succeeded.
 */
public class SupkProgressPage extends WizardPage {

	private ProgressBar mProgressBar;
	private Label mBytesLabel;
	private NumberFormat mNumberFormat = NumberFormat.getNumberInstance();

	public SupkProgressPage(String name, String title) {
		super(name);
		setTitle(title);
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayout(new GridLayout(1, false));
		setControl(container);
		mProgressBar = new ProgressBar(container, SWT.HORIZONTAL | SWT.SMOOTH);
		mProgressBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		mBytesLabel = new Label(container, SWT.NONE);
		mBytesLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/** Starts a transfer anew: on the UI thread, before the work starts. */
	public void start(String description) {
		setDescription(description);
		setErrorMessage(null);
		setPageComplete(false);
		mProgressBar.setSelection(0);
		mBytesLabel.setText("");
	}

	public void setProgress(final long done, final long total) {
		post(new Runnable() {
			public void run() {
				// The bar counts in per mille, so files over 2 GB fit in its int range.
				mProgressBar.setMaximum(1000);
				mProgressBar.setSelection(total > 0 ? (int) (done * 1000 / total) : 0);
				mBytesLabel.setText(String.format(LanguageManager.SupkUpdateWizard_Bytes,
						mNumberFormat.format(done), mNumberFormat.format(total)));
			}
		});
	}

	public void finish(final boolean ok, final String message) {
		post(new Runnable() {
			public void run() {
				if (ok) {
					setDescription(message);
				} else {
					setErrorMessage(message);
				}
				setPageComplete(ok);
			}
		});
	}

	private void post(final Runnable r) {
		if (mProgressBar == null || mProgressBar.isDisposed()) {
			return;
		}
		mProgressBar.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!mProgressBar.isDisposed()) {
					r.run();
				}
			}
		});
	}
}
