package oms.ods.ui.calendar.views;

import java.util.Calendar;

public class Utils
{
    /**
     * The number of days of the month; month counts from 0, as Calendar.MONTH does.
     */
    public static int getMonthDays(int year, int month)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
