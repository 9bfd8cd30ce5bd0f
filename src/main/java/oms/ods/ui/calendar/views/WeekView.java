package oms.ods.ui.calendar.views;

import oms.ods.ui.calendar.EventsLoader;

import org.eclipse.swt.widgets.Composite;

/**
 * Seven days side by side as DayView shows one, from the start of the week that holds the date.
 */
public class WeekView extends DayView
{
    public WeekView(long date, EventsLoader loader, Composite parent, int style)
    {
        super(date, loader, parent, style);
    }

    @Override
    long firstDay(long date)
    {
        return weekStart(date);
    }

    @Override
    int dayCount()
    {
        return 7;
    }
}
