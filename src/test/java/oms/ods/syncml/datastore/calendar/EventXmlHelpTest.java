/*
 * Round-trips a repeating event with two exceptions through EventXmlHelp: the event is serialized,
 * the XML text is edited to add attendees, and a fresh helper parses it back into an EventStruct
 * whose fields are compared with the original. The title, location and description carry non-ASCII
 * characters, markup characters, an ampersand and a line break, so escaping and encoding must hold
 * in both directions.
 */
package oms.ods.syncml.datastore.calendar;

import static oms.ods.syncml.datastore.calendar.EventOperatorTest.event;
import static oms.ods.syncml.datastore.calendar.EventOperatorTest.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;

import org.junit.Test;

public class EventXmlHelpTest {

	@Test
	public void eventCrossesCalendarXml() throws Exception {
		long start = t(2014, 8, 29, 9);
		// August 29, 2014 is the last Friday of its month; the rule repeats on the last Friday of
		// each month until the end of 2014.
		EventStruct event = event("Café 会议 <review>", start,
				"FREQ=MONTHLY;UNTIL=20141231T235959Z;BYDAY=-1FR");
		event.setAllDay(false);
		event.setReminderList(EventOperator.getReminderList(15));
		event.setLocation("Room & 2");
		event.setDescription("line one\nline two");
		// September 26 is the next occurrence, deleted through status 2, and the October 31
		// occurrence is moved to 11:00 on October 30.
		EventStruct deleted = event("Café", t(2014, 9, 26, 9), null);
		deleted.setExceptionStartTime(t(2014, 9, 26, 9));
		deleted.setStatus(2);
		EventStruct moved = event("Moved", t(2014, 10, 30, 11), null);
		moved.setExceptionStartTime(t(2014, 10, 31, 9));
		event.addException(deleted);
		event.addException(moved);

		// A fresh helper parses the result; the bytes are decoded and re-encoded as UTF-8 around
		// the text edit so the multibyte characters of the title stay intact.
		EventXmlHelp help = new EventXmlHelp();
		// A peer's attendees, which the suite does not keep, leave the fields after them alone.
		help.parse(new String(new EventXmlHelp(event).serializer(1), "UTF-8").replace(
				"<Calendar:Location>", "<Calendar:Attendees><Calendar:Attendee><Calendar:Email>"
						+ "ann@example.com</Calendar:Email></Calendar:Attendee></Calendar:Attendees>"
						+ "<Calendar:Location>").getBytes("UTF-8"));
		EventStruct back = help.getEventStruct();

		assertEquals(event.getTitle(), back.getTitle());
		assertEquals(event.getDtStart(), back.getDtStart());
		assertEquals(event.getDtEnd(), back.getDtEnd());
		// The duration follows from the one-hour gap that event() sets between start and end.
		assertEquals("PT1H", back.getDuration());
		assertEquals(false, back.getAllDay());
		assertEquals(15, EventOperator.getReminderValue(back));
		assertTrue(back.getHasAlarm());
		assertEquals("Room & 2", back.getLocation());
		assertEquals("line one\nline two", back.getDescription());
		assertEquals("Europe/Berlin", back.getTimezone());
		assertEquals(EventRecurrencOperator.getRecureRuleValue(event),
				EventRecurrencOperator.getRecureRuleValue(back));
		// The exceptions come back in the order they were added: the deleted one first, then the
		// moved one.
		assertEquals(2, back.getExceptions().size());
		EventStruct first = back.getExceptions().get(0);
		assertEquals(2, (int) first.getStatus());
		assertEquals(deleted.getExceptionStartTime(), first.getExceptionStartTime());
		EventStruct second = back.getExceptions().get(1);
		assertEquals(0, (int) second.getStatus());
		assertEquals("Moved", second.getTitle());
		assertEquals(moved.getDtStart(), second.getDtStart());
		assertEquals(moved.getExceptionStartTime(), second.getExceptionStartTime());
	}
}
