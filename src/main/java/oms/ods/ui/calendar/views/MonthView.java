/*
 * Lays out six weeks as a grid of seven columns, starting at the week that holds the first of the
 * month. Each day cell lists as many events as fit and counts the rest for a "+n" line. The view
 * keeps DayView's loading, selection and hit-testing, and replaces the layout, the drawing, the
 * hour lookup and the double-click.
 */
package oms.ods.ui.calendar.views;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import oms.ods.ui.calendar.CalendarUtils;
import oms.ods.ui.calendar.EventsLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * The six weeks that hold the month of the date, each day with the titles of its events. A click
 * on a title selects its event and a double-click edits it; a double-click elsewhere in a day
 * opens that day in the day view.
 */
public class MonthView extends DayView
{
    private static final int WEEKS = 6;

    /**
     * Set in firstDay, which DayView's constructor calls before this class's initializers run; it
     * has no initializer, so it keeps that value.
     */
    private int mMonth;

    /** For each day, how many of its events did not fit. */
    private int[] mMore = new int[WEEKS * 7];

    private int mCellWidth;

    private int mCellHeight;

    public MonthView(long date, EventsLoader loader, Composite parent, int style)
    {
        super(date, loader, parent, style);
    }

    @Override
    long firstDay(long date)
    {
        mMonth = CalendarUtils.getCurrentCalendar(date).get(Calendar.MONTH);
        // The grid starts on the first day of the week that holds the first of the month, so days
        // from the month before can fill the first row.
        return weekStart(CalendarUtils.getStartDayOfMonth(date));
    }

    @Override
    int dayCount()
    {
        return WEEKS * 7;
    }

    @Override
    void place(Rectangle area)
    {
        mShows.clear();
        mCellWidth = Math.max(1, area.width / 7);
        // At least two lines tall, so each cell has a row for its number and one for an event.
        mCellHeight = Math.max(2 * LINE_HEIGHT, (area.height - HEADER_HEIGHT) / WEEKS);
        // The first line of each cell holds the day number.
        int lines = mCellHeight / LINE_HEIGHT - 1;
        for (int day = 0; day < dayCount(); day++)
        {
            List<IEvent> events = new ArrayList<IEvent>();
            for (IEvent event : mEvents)
            {
                if (overlaps(event, dayStart(day), dayStart(day + 1)))
                {
                    events.add(event);
                }
            }
            // When the events do not all fit, one line is given up for the "+n" count. A cell
            // height of 90 gives 4 lines: 6 events show 3 and count 3 more, while 4 events all
            // show.
            int shown = events.size() > lines ? lines - 1 : events.size();
            mMore[day] = events.size() - shown;
            for (int i = 0; i < shown; i++)
            {
                // The column and row come from day % 7 and day / 7; event i goes i + 1 lines below
                // the top of the cell.
                mShows.add(new EventShow(events.get(i), new Rectangle(day % 7 * mCellWidth + 2,
                        HEADER_HEIGHT + day / 7 * mCellHeight + (i + 1) * LINE_HEIGHT,
                        mCellWidth - 4, LINE_HEIGHT - 2)));
            }
        }
    }

    @Override
    void paint(GC gc, Rectangle area)
    {
        gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        for (int day = 0; day < dayCount(); day++)
        {
            int x = day % 7 * mCellWidth;
            int y = HEADER_HEIGHT + day / 7 * mCellHeight;
            Calendar cal = CalendarUtils.getCurrentCalendar(dayStart(day));
            if (day < 7)
            {
                gc.drawText(CalendarUtils.weekDay[cal.get(Calendar.DAY_OF_WEEK) - 1], x + 4, 3,
                        true);
            }
            // Days outside mMonth are drawn in gray.
            gc.setForeground(getDisplay().getSystemColor(
                    cal.get(Calendar.MONTH) == mMonth ? SWT.COLOR_BLACK : SWT.COLOR_GRAY));
            gc.drawText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)), x + 4, y + 2, true);
            if (mMore[day] > 0)
            {
                gc.drawText("+" + mMore[day], x + 4, y + mCellHeight - LINE_HEIGHT, true);
            }
            gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
            gc.drawRectangle(x, y, mCellWidth, mCellHeight);
        }
        for (EventShow show : mShows)
        {
            drawShow(gc, show);
        }
    }

    @Override
    Long timeAt(int x, int y)
    {
        // There is no hour grid, so an empty click selects no hour and getSelectedStart stays
        // null.
        return null;
    }

    @Override
    void doubleClick(int x, int y)
    {
        EventShow show = find(x, y);
        int column = x / mCellWidth;
        // Above the header, y - HEADER_HEIGHT is negative and can still divide to week 0, hence
        // the y check below. With width 100 and height 90, x 250 and y 222 give column 2, week 2,
        // day 16.
        int week = (y - HEADER_HEIGHT) / mCellHeight;
        if (show == null && mListener != null && y >= HEADER_HEIGHT && column < 7
                && week < WEEKS)
        {
            // Type 1 asks for the day view.
            mListener.changeView(dayStart(week * 7 + column), 1);
        }
        else
        {
            // On an event box, this passes the box to the listener; anywhere else it does nothing.
            super.doubleClick(x, y);
        }
    }
}
