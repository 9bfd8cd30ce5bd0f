/*
 * The splash window reuses the inherited progress dialog. Its shell takes the splash image as
 * background, and its label is sized to the image and drawn in large white bold text set to the
 * program's title.
 */
package oms.ods.ui;

import oms.ods.language.LanguageManager;
import oms.ods.res.Res;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Shell;

/**
 * The start window: the splash image with the program's name and the start's progress.
 */
public class SplashWindow extends CstmProgressDlg {

	public SplashWindow(Shell parent, int style) {
		super(parent, style);
		Rectangle image = Res.image("splash.png").getBounds();
		mShell.setBackgroundImage(Res.image("splash.png"));
		// INHERIT_DEFAULT lets the child label show the splash image through its background.
		mShell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		GridData data = (GridData) mLabel.getLayoutData();
		// The cast needs the inherited label's layout data to be GridData; the label is kept 40 by
		// 60 pixels smaller than the image.
		data.widthHint = image.width - 40;
		data.heightHint = image.height - 60;
		mLabel.setForeground(mShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		mLabel.setFont(new Font(mShell.getDisplay(), "Segoe UI", 24, SWT.BOLD));
		setText(LanguageManager.MAINFRAME_TITLE);
	}
}
