package oms.ods.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The main window's shell; MainFrame fills it.
 */
public class MyShell extends Shell {

	public MyShell(Display display, int style) {
		super(display, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
