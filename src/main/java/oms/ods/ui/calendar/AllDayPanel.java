/*
 * The panel holds one single-selection, vertically scrolling list, and its FillLayout makes the
 * list fill the panel; getAllDayList returns that list to callers.
 */
package oms.ods.ui.calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * The list of a day's all-day events.
 */
public class AllDayPanel extends Composite
{
    private List mAllDayList;

    public AllDayPanel(Composite parent, int style)
    {
        super(parent, style);
        setLayout(new FillLayout());
        mAllDayList = new List(this, SWT.SINGLE | SWT.V_SCROLL);
    }

    public List getAllDayList()
    {
        return mAllDayList;
    }
}
