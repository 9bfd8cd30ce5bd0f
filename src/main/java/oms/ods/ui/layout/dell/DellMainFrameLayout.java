/*
 * Splits 800 pixels by columns minus one, so 4 columns give 266 each with the remainder dropped;
 * the window starts at 1100 by 760.
 */
package oms.ods.ui.layout.dell;

import oms.ods.ui.layout.MainFrameLayout;

import org.eclipse.swt.graphics.Point;

/**
 * The sizes of theme style 1.
 */
public class DellMainFrameLayout extends MainFrameLayout {

	@Override
	public int getColumnWidth(int columns) {
		return 800 / (columns - 1);
	}

	@Override
	public Point getWindowSize() {
		return new Point(1100, 760);
	}
}
