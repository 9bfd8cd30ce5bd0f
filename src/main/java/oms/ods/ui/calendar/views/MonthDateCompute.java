package oms.ods.ui.calendar.views;

import java.util.Calendar;

import oms.ods.ui.calendar.CalendarUtils;

/**
 * The bounds of the month that holds a date, in local time.
 */
public class MonthDateCompute
{
    private final long mFirstDay;

    private final long mLastDay;

    public MonthDateCompute(long date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(CalendarUtils.getStartDayOfMonth(date));
        mFirstDay = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 1);
        mLastDay = cal.getTimeInMillis() - 1;
    }

    /**
     * Midnight at the start of the month's first day.
     */
    public long getFirtDayDateTime()
    {
        return mFirstDay;
    }

    /**
     * The last millisecond of the month's last day.
     */
    public long getLastDayDateTime()
    {
        return mLastDay;
    }
}
