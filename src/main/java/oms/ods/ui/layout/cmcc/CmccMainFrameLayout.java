/*
 * Splits 720 pixels by columns minus one, so 4 columns give 240 each; the window starts at 1000 by
 * 700.
 */
package oms.ods.ui.layout.cmcc;

import oms.ods.ui.layout.MainFrameLayout;

import org.eclipse.swt.graphics.Point;

/**
 * The default theme's sizes.
 */
public class CmccMainFrameLayout extends MainFrameLayout {

	@Override
	public int getColumnWidth(int columns) {
		return 720 / (columns - 1);
	}

	@Override
	public Point getWindowSize() {
		return new Point(1000, 700);
	}
}
