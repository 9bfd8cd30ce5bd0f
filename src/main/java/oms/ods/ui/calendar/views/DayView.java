/*
 * Draws the events of the shown days on a canvas and turns clicks into selections for a listener.
 * refresh fixes the first day through firstDay and loads the events for dayCount days. On each
 * paint, place lays the events out as EventShow boxes for the current size, and then paint draws
 * the grid and those boxes. Clicks go through find, which places the boxes again before
 * hit-testing, so the geometry fields that place sets are current when timeAt reads them.
 * Subclasses change the period through firstDay and dayCount, and may replace place, paint, timeAt
 * and doubleClick.
 */
package oms.ods.ui.calendar.views;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import oms.ods.language.LanguageManager;
import oms.ods.ui.calendar.CalendarUtils;
import oms.ods.ui.calendar.EventsLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * The hours of one day with each event placed by its time, and the events that last a day or
 * more above them. A click selects an event (Ctrl adds to the selection) or an empty hour, which
 * getSelectedStart and getSelectedEnd give to New; a double-click on an event edits it. WeekView
 * and MonthView show more days the same way.
 */
public class DayView extends Canvas implements ICalendarViewOperation
{
    /**
     * Width of the hour labels at the left; the day columns start after it.
     */
    static final int LABEL_WIDTH = 50;

    /**
     * Height of the row of day names over the columns.
     */
    static final int HEADER_HEIGHT = 22;

    /**
     * Height of one text row: each row of day-long events, and the least height of a timed event
     * box and of an hour.
     */
    static final int LINE_HEIGHT = 18;

    /**
     * Fill of an event box that is not selected.
     */
    private static final Color EVENT_COLOR = new Color(206, 227, 248);

    EventsLoader mLoader;

    /** Midnight of the first day shown. */
    long mFirstDay;

    /**
     * The loaded occurrences in order of start, as EventsLoader sorts them; lanes relies on that
     * order.
     */
    IEvent[] mEvents = new IEvent[0];

    /** Where each event is drawn; placed again on each paint and each click. */
    List<EventShow> mShows = new ArrayList<EventShow>();

    /**
     * Events the user picked; each refresh clears it, so it only holds events of the current load.
     */
    List<IEvent> mSelection = new ArrayList<IEvent>();

    /**
     * Start of the selected empty hour, or null; click, selectAll and refresh clear it, so it is
     * set only while no event is selected.
     */
    Long mSelectedStart;

    /**
     * May be null; each notice checks it first.
     */
    IViewEventsListener mListener;

    /**
     * Width of one day column, set by place and read by paint and timeAt.
     */
    int mColumnWidth;

    /**
     * Y of the first hour line, below the header and the rows of day-long events.
     */
    int mHoursTop;

    /**
     * Height of one hour, at least LINE_HEIGHT, so it is not zero when timeAt divides by it once
     * place has run.
     */
    int mHourHeight;

    public DayView(long date, EventsLoader loader, Composite parent, int style)
    {
        // SWT.DOUBLE_BUFFERED has each paint drawn offscreen and then shown at once.
        super(parent, style | SWT.DOUBLE_BUFFERED);
        mLoader = loader;
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                // The layout depends on the size, so it is done again before each paint.
                place(getClientArea());
                paint(e.gc, getClientArea());
            }
        });
        addListener(SWT.Resize, new Listener()
        {
            public void handleEvent(Event event)
            {
                // Positions scale with the size, so the whole canvas is painted again.
                redraw();
            }
        });
        addMouseListener(new MouseAdapter()
        {
            public void mouseDown(MouseEvent e)
            {
                if (e.button == 1)
                {
                    // MOD1 is Ctrl (Command on Mac); with it held, the click adds an event to the
                    // selection or removes it.
                    click(e.x, e.y, (e.stateMask & SWT.MOD1) != 0);
                }
            }

            public void mouseDoubleClick(MouseEvent e)
            {
                if (e.button == 1)
                {
                    doubleClick(e.x, e.y);
                }
            }
        });
        // Subclass overrides of firstDay and dayCount are called here, from this constructor,
        // before the subclass's own field initializers run.
        refresh(date);
    }

    long firstDay(long date)
    {
        return CalendarUtils.getCurrentStartTime(date);
    }

    int dayCount()
    {
        return 1;
    }

    /**
     * Midnight of the day that starts the week of date, as the default locale counts weeks.
     */
    static long weekStart(long date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(CalendarUtils.getCurrentStartTime(date));
        // Counts the days back to the week's first day, kept in 0..6 by adding 7. With Monday
        // first and a Sunday date, this gives (1 - 2 + 7) % 7 = 6.
        int back = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
        // Calendar arithmetic keeps local midnight across a clock change, where subtracting whole
        // days of milliseconds would not.
        cal.add(Calendar.DAY_OF_MONTH, -back);
        return cal.getTimeInMillis();
    }

    /**
     * Midnight of the shown day at index day, counted from the first day shown.
     */
    long dayStart(int day)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mFirstDay);
        // dayStart(dayCount()) is the midnight after the last shown day, which refresh uses as the
        // end of the load.
        cal.add(Calendar.DAY_OF_MONTH, day);
        return cal.getTimeInMillis();
    }

    /**
     * The index of the shown day that holds time, kept within the days shown.
     */
    int dayOf(long time)
    {
        // Rounding instead of truncating puts a gap that is not a whole multiple of DAY_MILLS, as
        // across a clock change, on the nearest day index.
        long day = Math.round((CalendarUtils.getCurrentStartTime(time) - mFirstDay)
                / (double) CalendarUtils.DAY_MILLS);
        // Clamping puts events that start before the first day, or end after the last, on the edge
        // columns.
        return (int) Math.max(0, Math.min(dayCount() - 1, day));
    }

    static boolean overlaps(IEvent event, long begin, long end)
    {
        // Half-open range, the same test as EventsLoader's filter. An event that ends exactly at
        // begin is left out, but a zero-length event that starts at begin is kept.
        return event.getEventStart() < end
                && (event.getEventEnd() > begin || event.getEventStart() >= begin);
    }

    /**
     * Gives each event, in order of start, the first lane that is free at its start; the last
     * entry is the number of lanes.
     */
    static int[] lanes(List<IEvent> events)
    {
        // One slot per event, plus the lane count in the last slot.
        int[] lanes = new int[events.size() + 1];
        // Holds, for each lane, the end of the event last put in it; a lane is free for an event
        // that starts at or after that end.
        List<Long> ends = new ArrayList<Long>();
        for (int i = 0; i < events.size(); i++)
        {
            IEvent event = events.get(i);
            int lane = 0;
            // With 9-10, 9:30-11 and 10-12, the first event takes lane 0. The second finds lane 0
            // busy until 10 and opens lane 1. The third finds lane 0 free at 10 and reuses it,
            // giving {0, 1, 0, 2}.
            while (lane < ends.size() && ends.get(lane) > event.getEventStart())
            {
                lane++;
            }
            if (lane == ends.size())
            {
                ends.add(event.getEventEnd());
            }
            else
            {
                ends.set(lane, event.getEventEnd());
            }
            lanes[i] = lane;
        }
        lanes[events.size()] = ends.size();
        return lanes;
    }

    /**
     * Places the events in area: the day-long ones in rows under the day headers, each over the
     * days it covers, then the others side by side where they overlap in time.
     */
    void place(Rectangle area)
    {
        // Boxes from the last layout are dropped; find and paint read only this list.
        mShows.clear();
        int days = dayCount();
        // Kept at 1 or more, so later divisions and widths stay positive on a tiny canvas.
        mColumnWidth = Math.max(1, (area.width - LABEL_WIDTH) / days);
        List<IEvent> dayEvents = new ArrayList<IEvent>();
        for (IEvent event : mEvents)
        {
            if (event.isDayEvent())
            {
                dayEvents.add(event);
            }
        }
        int[] rows = lanes(dayEvents);
        // One row is kept for day-long events even when there are none. With height 500 and no
        // such events, mHoursTop is 40 and the hour height is max(18, 460 / 24 = 19) = 19.
        mHoursTop = HEADER_HEIGHT + Math.max(1, rows[dayEvents.size()]) * LINE_HEIGHT;
        mHourHeight = Math.max(LINE_HEIGHT, (area.height - mHoursTop) / 24);
        for (int i = 0; i < dayEvents.size(); i++)
        {
            IEvent event = dayEvents.get(i);
            int first = dayOf(event.getEventStart());
            // The end is exclusive, so an event that ends at the next midnight stays on its first
            // day; the max keeps an event whose end is at or before its start on its start day.
            int last = dayOf(Math.max(event.getEventStart(), event.getEventEnd() - 1));
            mShows.add(new EventShow(event, new Rectangle(LABEL_WIDTH + first * mColumnWidth + 1,
                    HEADER_HEIGHT + rows[i] * LINE_HEIGHT + 1, (last - first + 1) * mColumnWidth - 2,
                    LINE_HEIGHT - 2)));
        }
        // Each day's timed events get lanes of their own, so the box widths in one column do not
        // depend on other days.
        for (int day = 0; day < days; day++)
        {
            long begin = dayStart(day);
            long end = dayStart(day + 1);
            List<IEvent> events = new ArrayList<IEvent>();
            for (IEvent event : mEvents)
            {
                if (!event.isDayEvent() && overlaps(event, begin, end))
                {
                    events.add(event);
                }
            }
            int[] lanes = lanes(events);
            // The column is split evenly among that day's lanes: three lanes in a 150-pixel column
            // give 50 pixels each.
            int width = mColumnWidth / Math.max(1, lanes[events.size()]);
            for (int i = 0; i < events.size(); i++)
            {
                IEvent event = events.get(i);
                // Clipped to the day, so the parts of the event outside it are not drawn in this
                // column.
                int top = yOf(Math.max(begin, event.getEventStart()) - begin);
                // A box is at least one line tall, so a short or zero-length event still shows its
                // label.
                int bottom = Math.max(top + LINE_HEIGHT, yOf(Math.min(end, event.getEventEnd())
                        - begin));
                mShows.add(new EventShow(event, new Rectangle(LABEL_WIDTH + day * mColumnWidth
                        + lanes[i] * width + 1, top, width - 2, bottom - top)));
            }
        }
    }

    private int yOf(long sinceMidnight)
    {
        // Multiplies before dividing, so minutes still count. With mHoursTop 40 and hour height
        // 19, 9:30 gives 40 + 180 = 220, after 180.5 is truncated.
        return mHoursTop + (int) (sinceMidnight * mHourHeight / CalendarUtils.HOUR_MILLIS);
    }

    void paint(GC gc, Rectangle area)
    {
        Display display = getDisplay();
        int days = dayCount();
        gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
        for (int day = 0; day < days; day++)
        {
            int x = LABEL_WIDTH + day * mColumnWidth;
            long time = dayStart(day);
            Calendar cal = CalendarUtils.getCurrentCalendar(time);
            // DAY_OF_WEEK runs from 1 for Sunday, hence the minus one to index weekDay.
            gc.drawText(CalendarUtils.weekDay[cal.get(Calendar.DAY_OF_WEEK) - 1] + " "
                    + CalendarUtils.getDayTime(time, "MM-dd"), x + 4, 3, true);
            gc.drawLine(x, 0, x, area.height);
        }
        gc.drawLine(0, HEADER_HEIGHT, area.width, HEADER_HEIGHT);
        for (int hour = 0; hour < 24; hour++)
        {
            int y = mHoursTop + hour * mHourHeight;
            gc.drawLine(0, y, area.width, y);
            gc.drawText((hour < 10 ? "0" : "") + hour + ":00", 4, y + 2, true);
        }
        if (mSelectedStart != null)
        {
            Calendar cal = CalendarUtils.getCurrentCalendar(mSelectedStart);
            gc.setBackground(display.getSystemColor(SWT.COLOR_LIST_SELECTION));
            // The hour is tinted at low alpha, and full opacity is restored right after, for the
            // boxes drawn next.
            gc.setAlpha(80);
            gc.fillRectangle(LABEL_WIDTH + dayOf(mSelectedStart) * mColumnWidth + 1, mHoursTop
                    + cal.get(Calendar.HOUR_OF_DAY) * mHourHeight + 1, mColumnWidth - 1,
                    mHourHeight - 1);
            gc.setAlpha(255);
        }
        for (EventShow show : mShows)
        {
            // Boxes are drawn in list order, so a later box covers an earlier one; find searches
            // from the end to match.
            drawShow(gc, show);
        }
    }

    void drawShow(GC gc, EventShow show)
    {
        Display display = getDisplay();
        boolean selected = mSelection.contains(show.getEvent());
        Rectangle r = show.bounds;
        gc.setBackground(selected ? display.getSystemColor(SWT.COLOR_LIST_SELECTION)
                : EVENT_COLOR);
        gc.fillRectangle(r);
        gc.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        gc.drawRectangle(r);
        gc.setForeground(display.getSystemColor(selected ? SWT.COLOR_LIST_SELECTION_TEXT
                : SWT.COLOR_BLACK));
        // Clipping keeps a long label inside its box, and it is removed afterwards so that later
        // drawing is not cut.
        gc.setClipping(r);
        gc.drawText(label(show.getEvent()), r.x + 3, r.y + 1, true);
        gc.setClipping((Rectangle) null);
    }

    /**
     * The subject, after its start time unless the event lasts a day or more.
     */
    static String label(IEvent event)
    {
        String subject = event.getSubject();
        if (subject == null || subject.length() == 0)
        {
            subject = LanguageManager.CALENDAR_NO_SUBJECT;
        }
        // Timed events get their start time in front of the subject; day-long events show the
        // subject alone.
        return event.isDayEvent() ? subject : CalendarUtils.getEventShowTime(event
                .getEventStart()) + " " + subject;
    }

    EventShow find(int x, int y)
    {
        // Places the boxes first, because a click can come after a resize or refresh and before
        // the next paint.
        place(getClientArea());
        // Searches from the end, so when boxes overlap, the one drawn on top wins.
        for (int i = mShows.size() - 1; i >= 0; i--)
        {
            if (mShows.get(i).bounds.contains(x, y))
            {
                return mShows.get(i);
            }
        }
        return null;
    }

    /**
     * The start of the hour at x, y; null outside the hours.
     */
    Long timeAt(int x, int y)
    {
        // Division truncates toward zero, so an x just left of LABEL_WIDTH would give day 0; the
        // check on x and y below catches that.
        int day = (x - LABEL_WIDTH) / Math.max(1, mColumnWidth);
        int hour = (y - mHoursTop) / mHourHeight;
        if (x < LABEL_WIDTH || y < mHoursTop || day >= dayCount() || hour >= 24)
        {
            return null;
        }
        Calendar cal = CalendarUtils.getCurrentCalendar(dayStart(day));
        cal.set(Calendar.HOUR_OF_DAY, hour);
        return cal.getTimeInMillis();
    }

    void click(int x, int y, boolean add)
    {
        // find runs place, so the geometry that timeAt reads below is current.
        EventShow show = find(x, y);
        if (!add)
        {
            mSelection.clear();
        }
        // Any click drops the selected hour, so an hour and selected events never hold together.
        mSelectedStart = null;
        if (show != null)
        {
            // A click on a selected event removes it, so Ctrl-click toggles; without Ctrl the list
            // was just cleared, so the event is added.
            if (!mSelection.remove(show.getEvent()))
            {
                mSelection.add(show.getEvent());
            }
        }
        else if (!add)
        {
            // Reached only without Ctrl; a Ctrl-click on empty space keeps the events and selects
            // no hour.
            mSelectedStart = timeAt(x, y);
        }
        redraw();
        if (mListener != null)
        {
            // The listener hears every click, whether or not the selection changed.
            mListener.selection();
        }
    }

    void doubleClick(int x, int y)
    {
        EventShow show = find(x, y);
        if (show != null && mListener != null)
        {
            mListener.doubleClicked(show);
        }
    }

    @Override
    public void refresh(long date)
    {
        mFirstDay = firstDay(date);
        // mFirstDay must be set first, because dayStart counts from it; the load ends at the
        // midnight after the last shown day.
        mEvents = mLoader.loadEvent(mFirstDay, dayStart(dayCount()));
        mSelection.clear();
        mSelectedStart = null;
        redraw();
        if (mListener != null)
        {
            mListener.selection();
        }
    }

    @Override
    public void release()
    {
        dispose();
    }

    @Override
    public List<IEvent> getSelection()
    {
        // A copy, so callers cannot change the view's selection through it.
        return new ArrayList<IEvent>(mSelection);
    }

    @Override
    public Long getSelectedStart()
    {
        return mSelectedStart;
    }

    @Override
    public Long getSelectedEnd()
    {
        // The selected slot is one hour long, the same slot that paint shades.
        return mSelectedStart == null ? null : mSelectedStart + CalendarUtils.HOUR_MILLIS;
    }

    @Override
    public void setListener(IViewEventsListener listener)
    {
        mListener = listener;
    }

    @Override
    public void deselectAll()
    {
        mSelection.clear();
        mSelectedStart = null;
        redraw();
    }

    @Override
    public void selectAll()
    {
        mSelection.clear();
        // Takes every loaded event, including those that the month view counts under "+n" instead
        // of drawing.
        for (IEvent event : mEvents)
        {
            mSelection.add(event);
        }
        mSelectedStart = null;
        redraw();
    }
}
