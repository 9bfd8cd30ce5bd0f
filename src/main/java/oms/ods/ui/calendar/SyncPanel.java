package oms.ods.ui.calendar;

import org.eclipse.swt.widgets.Composite;

/**
 * The bar that holds the calendar's sync commands.
 */
public class SyncPanel extends Composite
{
    public SyncPanel(Composite parent, int style)
    {
        super(parent, style);
    }
}
