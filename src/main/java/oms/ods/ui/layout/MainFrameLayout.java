package oms.ods.ui.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The sizes of the main window and of its lists, one subclass per theme. A list's header lines
 * its labels up with the list's columns through getColumnWidth, the list through setTableLayout.
 */
public abstract class MainFrameLayout {

	/**
	 * The check column that leads each list, as wide as the check label of its header.
	 */
	public static final int CHECK_COLUMN_WIDTH = 40;

	/**
	 * The width of each column between the check column and the last one, in a list of columns
	 * columns. The last column takes the rest.
	 */
	public abstract int getColumnWidth(int columns);

	/**
	 * The main window's size at start.
	 */
	public abstract Point getWindowSize();

	/**
	 * Sizes the table's columns on each resize: CHECK_COLUMN_WIDTH, then getColumnWidth(columns)
	 * each, the last one to the right edge. The columns may be created after this call.
	 */
	public void setTableLayout(final Table table, final int columns) {
		table.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				TableColumn[] tableColumns = table.getColumns();
				int width = getColumnWidth(columns);
				int rest = table.getClientArea().width;
				for (int i = 0; i < tableColumns.length; i++) {
					int w = width;
					if (i == 0) {
						w = CHECK_COLUMN_WIDTH;
					} else if (i == tableColumns.length - 1) {
						w = Math.max(width, rest);
					}
					tableColumns[i].setWidth(w);
					rest -= w;
				}
			}
		});
	}
}
