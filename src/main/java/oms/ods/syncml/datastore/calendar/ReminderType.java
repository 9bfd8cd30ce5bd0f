/*
 * Maps event reminders to and from one minutes string; only the first reminder goes out, and an
 * incoming value adds one reminder and sets the alarm flag.
 */
package oms.ods.syncml.datastore.calendar;

import java.util.List;

import oms.android.vdata.calendar.CalendarStruct;

class ReminderType
{
    static String toServer( CalendarStruct.EventStruct event )  {

		String val = null;
		List<CalendarStruct.Reminder> list = event.getReminderList();

		if (list != null && list.size() > 0)
		{
			CalendarStruct.Reminder item = list.get(0);
			val = Integer.toString(item.getMinutes());
		}

		return val;
	}

    static void toPhone( String val, CalendarStruct.EventStruct event ) {

		if (val != null)
		{
			try
			{
				// Non-numeric text like "15m" throws here and is ignored, leaving the event
				// unchanged.
				int min = Integer.parseInt(val);

				CalendarStruct.Reminder item = new CalendarStruct.Reminder(1, min);
				event.setHasAlarm(true);
				event.addReminderList(item);
			}
			catch (Exception e)
			{
			}
		}
	}

}
