package oms.ods.ui.calendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.ods.syncml.datastore.calendar.InstanceOperator;
import oms.ods.ui.calendar.views.IEvent;

/**
 * Reads the occurrences that the calendar views show.
 */
public class EventsLoader
{
    private InstanceOperator mInstanceOperator = new InstanceOperator();

    /**
     * A MyEvent, with its instance id, for each occurrence that overlaps the range from begin up
     * to end, in order of start. All-day occurrences are stored as whole days in UTC and shown
     * as local days, so the search reaches a day further each way and MyEvent's times decide.
     */
    public IEvent[] loadEvent(long begin, long end)
    {
        List<MyEvent> events = new ArrayList<MyEvent>();
        for (EventStruct item : mInstanceOperator.loadEventsInRange(begin
                - CalendarUtils.DAY_MILLS, end + CalendarUtils.DAY_MILLS))
        {
            MyEvent event = new MyEvent(item);
            if (event.start < end && (event.end > begin || event.start >= begin))
            {
                events.add(event);
            }
        }
        Collections.sort(events, new Comparator<MyEvent>()
        {
            public int compare(MyEvent left, MyEvent right)
            {
                return Long.compare(left.start, right.start);
            }
        });
        return events.toArray(new MyEvent[events.size()]);
    }
}
