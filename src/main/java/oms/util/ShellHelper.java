package oms.util;

import android.util.Log;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Shell;

/**
 * Posts UI work from any thread to a shell's UI thread.
 */
public class ShellHelper {

	/**
	 * Runs runnable later on the UI thread of shell. Nothing runs when the shell is gone, before
	 * the post or by the time it runs; a failure of runnable is logged under tag.
	 */
	public static void safeAsyncCall(final String tag, final Shell shell,
			final Runnable runnable) {
		if (shell == null || shell.isDisposed()) {
			Log.d(tag, "shell disposed, call dropped");
			return;
		}
		try {
			shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (shell.isDisposed()) {
						return;
					}
					try {
						runnable.run();
					} catch (RuntimeException e) {
						Log.e(tag, e);
					}
				}
			});
		} catch (SWTException e) {
			// The shell or its display went away between the check and the post.
			Log.e(tag, e);
		}
	}
}
