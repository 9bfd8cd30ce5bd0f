/*
 * Adapts a stored calendar event to the IEvent view interface by copying its id, title, start and
 * end, where a missing time is read as 0. Each instance carries a time zone offset that
 * getCommonStart and getCommonEnd add to the raw times, while getEventStart and getEventEnd return
 * the raw times unchanged. For an all-day event, the single-argument constructor moves the times
 * back by the default zone offset and sets the offset to zero.
 */
package oms.ods.ui.calendar;

import java.util.Calendar;
import java.util.TimeZone;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.ods.ui.calendar.views.IEvent;

class MyEvent implements IEvent
{
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    public static final int ONE_DAY_IN_MINI_SECOND = 86400000;

    int offset; // 每个事件的时间时区偏移量

    String subject;

    int id;

    long start;

    long end;

    EventStruct event;

    MyEvent(int offset, EventStruct item)
    {
        this.offset = offset;

        event = item;

        id = (int) item.getEventId();

        subject = item.getTitle();

        start = item.getDtStart() == null ? 0 : item.getDtStart().longValue();

        end = item.getDtEnd() == null ? 0 : item.getDtEnd().longValue();
    }

    MyEvent(EventStruct item)
    {

        event = item;

        id = (int) item.getEventId();

        subject = item.getTitle();

        start = item.getDtStart() == null ? 0 : item.getDtStart().longValue();

        end = item.getDtEnd() == null ? 0 : item.getDtEnd().longValue();
                
        // The offset is taken from the default time zone at the event's start instant, so a
        // daylight saving shift in force at that time is included.
        TimeZone tz = Calendar.getInstance().getTimeZone();                
        offset = tz.getOffset(start);
        
        // With the offset at zero, the common and raw getters return the same shifted times. For
        // example, with an offset of +8 h, a start at 08:00 UTC becomes 00:00 UTC for both.
        if (item.getAllDay() != null && item.getAllDay())
        {
            start -= offset;
            end -= offset;            
            offset = 0;
        }
    }

    @Override
    public String getSubject()
    {
        return subject;
    }

    @Override
    public long getCommonEnd()
    {
        return end + offset;
    }

    @Override
    public long getCommonStart()
    {
        return start + offset;
    }

    /**
     * 判断是否超过一天的事件.
     * 
     * @return 超过一天的事件返回true.
     */
    @Override
    public boolean isDayEvent()
    {
        Calendar calStart = Calendar.getInstance();
        calStart.setTimeInMillis(start);
        
        Calendar calEnd = Calendar.getInstance();
        calEnd.setTimeInMillis(end);
        
        // Returns true when the end falls on a later calendar day in the default zone, also in a
        // later year. An end at exactly midnight therefore counts as a second day.
        int days = calEnd.get(Calendar.DAY_OF_YEAR) - calStart.get(Calendar.DAY_OF_YEAR);
        if (days > 0 || calEnd.get(Calendar.YEAR) > calStart.get(Calendar.YEAR))
        {
            return true;
        }
        return false;
    }

    @Override
    public int getEventId()
    {
        return id;
    }

	@Override
	public long getEventEnd()
	{
		return end;
	}

	@Override
	public long getEventStart()
	{
		return start;
	}

	@Override
	public String getLocation()
	{
		return event.getLocation();
	}

}
