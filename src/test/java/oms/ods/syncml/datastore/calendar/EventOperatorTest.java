/*
 * Tests EventOperator against a fresh database in a temporary directory, with the JVM default zone
 * set to Europe/Berlin for each test and restored afterwards. Events are built by event() at
 * wall-clock times from t(), stored through EventOperator, and read back both directly and as
 * expanded occurrences through InstanceOperator. Sync keys are read straight from EVENTS_SYNC_KEY
 * to show how many writes an event has had. The three tests cover the lifecycle of a single event,
 * a repeating series with moved and deleted occurrences, and cutting an open series short.
 */
package oms.ods.syncml.datastore.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.TimeZone;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.ods.syncml.StorePath;
import oms.ods.syncml.db.DatabaseOperator;
import oms.ods.ui.calendar.CalendarUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EventOperatorTest {

	private static final String ZONE = "Europe/Berlin";
	private static final long HOUR = CalendarUtils.HOUR_MILLIS;

	private TimeZone mDefaultZone;
	private Connection mConn;
	private EventOperator mOperator;
	private InstanceOperator mInstances = new InstanceOperator();

	@Before
	public void setUp() throws Exception {
		mDefaultZone = TimeZone.getDefault();
		// The default zone is changed before any time is computed and restored in tearDown, so
		// code that reads the JVM default sees the same zone that t() and event() use.
		TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
		// Closing the shared DatabaseOperator first lets getConn below open anew under the new
		// temporary path rather than keep the previous test's connection.
		DatabaseOperator.instance().close();
		StorePath.setUserDataPath("data_path=" + Files.createTempDirectory("odsevents"));
		mConn = DatabaseOperator.instance().getConn();
		mOperator = new EventOperator(mConn);
	}

	@After
	public void tearDown() {
		DatabaseOperator.instance().close();
		TimeZone.setDefault(mDefaultZone);
	}

	/**
	 * Turns a Berlin wall-clock hour into epoch milliseconds, so the offset follows summer time:
	 * t(2014, 3, 24, 10) is 09:00 UTC and t(2014, 3, 31, 10) is 08:00 UTC.
	 */
	static long t(int year, int month, int day, int hour) {
		return LocalDateTime.of(year, month, day, hour, 0).atZone(ZoneId.of(ZONE)).toInstant()
				.toEpochMilli();
	}

	/**
	 * Builds a one-hour event with status 0; the tests pass rule as recurrence text such as
	 * "FREQ=WEEKLY;COUNT=5", or null for a single event.
	 */
	static EventStruct event(String title, long start, String rule) {
		EventStruct event = new EventStruct();
		event.setTitle(title);
		event.setDtStart(start);
		event.setDtEnd(start + HOUR);
		event.setTimezone(ZONE);
		event.setStatus(0);
		event.setRrules(EventRecurrencOperator.getEventRecurrence(rule));
		return event;
	}

	private int syncKey(int id) throws Exception {
		PreparedStatement s = mConn.prepareStatement("SELECT SYNC_KEY FROM EVENTS_SYNC_KEY WHERE ID=?");
		s.setInt(1, id);
		ResultSet rs = s.executeQuery();
		// -1 means there is no row, which the tests use to show that the key row goes away with
		// its event.
		int key = rs.next() ? rs.getInt(1) : -1;
		s.close();
		return key;
	}

	/** Starts of the occurrences from begin up to end, each with its event id. */
	private long[] occurrences(long begin, long end) {
		// The pairs let a whole expected sequence be checked with one assertArrayEquals; the
		// length is twice the number of occurrences, so 6 means three.
		List<EventStruct> events = mInstances.loadEventsInRange(begin, end);
		long[] list = new long[events.size() * 2];
		for (int i = 0; i < events.size(); i++) {
			list[2 * i] = events.get(i).getDtStart();
			list[2 * i + 1] = events.get(i).getEventId();
		}
		return list;
	}

	@Test
	public void storesEventsAndCountsSyncKeys() throws Exception {
		EventStruct dentist = event("Dentist", t(2014, 8, 21, 9), null);
		dentist.setReminderList(EventOperator.getReminderList(15));
		dentist.setHasAlarm(true);
		dentist.setLocation("Main St");
		// The sync key starts at 1 on add, and each later write raises it by one, so update and
		// updateByTime below bring it to 3.
		int id = mOperator.add(dentist);
		EventStruct loaded = (EventStruct) mOperator.load(id);
		assertEquals("Dentist", loaded.getTitle());
		assertEquals(dentist.getDtEnd(), loaded.getDtEnd());
		assertEquals(15, EventOperator.getReminderValue(loaded));
		assertEquals("Main St", loaded.getLocation());
		assertNull(loaded.getRrules());
		assertEquals(1, syncKey(id));

		loaded.setTitle("Dentist again");
		mOperator.update(id, loaded);
		// Moves the event from 9:00 to 11:00-12:00; the day's single occurrence then has the new
		// start and the new title.
		mOperator.updateByTime(t(2014, 8, 21, 11), t(2014, 8, 21, 12), id);
		assertEquals(3, syncKey(id));
		List<EventStruct> day = mInstances.loadEventsInRange(t(2014, 8, 21, 0), t(2014, 8, 22, 0));
		assertEquals(1, day.size());
		assertEquals("Dentist again", day.get(0).getTitle());
		assertEquals(t(2014, 8, 21, 11), (long) day.get(0).getDtStart());
		assertEquals(id, mInstances.loadInstanceById(day.get(0).getInstanceId()).getEventId());

		// The stored event is found as its own match for source 3, while the same title on another
		// day has no match.
		assertEquals(id, mOperator.getSameObjId(mOperator.load(id), 3).id);
		assertNull(mOperator.getSameObjId(event("Dentist again", t(2014, 8, 22, 11), null), 3));
		assertEquals(1, mOperator.loadEventsInRange(t(2014, 8, 1, 0), t(2014, 9, 1, 0)).size());

		// Status 2 takes the event out of the day's occurrences, while the event row itself stays
		// until delete.
		mOperator.updateEventStatus(2, id);
		assertEquals(0, occurrences(t(2014, 8, 21, 0), t(2014, 8, 22, 0)).length);
		mOperator.delete(id);
		assertNull(mOperator.load(id));
		assertEquals(-1, syncKey(id));
	}

	@Test
	public void repeatingEventKeepsItsExceptions() throws Exception {
		long first = t(2014, 3, 24, 10);
		long second = t(2014, 3, 31, 10);
		long third = t(2014, 4, 7, 10);
		EventStruct series = event("Gym", first, "FREQ=WEEKLY;COUNT=5");
		EventStruct moved = event("Gym late", second + 2 * HOUR, null);
		moved.setExceptionStartTime(second);
		// Neither the moved occurrence nor its series has a status: it is stored as 0.
		series.setStatus(null);
		moved.setStatus(null);
		EventStruct deleted = event("Gym", third, null);
		deleted.setExceptionStartTime(third);
		deleted.setStatus(2);
		series.addException(moved);
		series.addException(deleted);
		int id = mOperator.add(series);

		// Weekly with COUNT=5 from March 24 gives March 24, 31, April 7, 14 and 21; the exceptions
		// move March 31 to 12:00 and delete April 7.
		EventStruct loaded = (EventStruct) mOperator.load(id);
		assertEquals("FREQ=WEEKLY;COUNT=5", loaded.getRruleStr());
		assertEquals(2, loaded.getExceptions().size());
		assertArrayEquals(new long[] { second + 2 * HOUR, third }, loaded.getExdates());
		int movedId = (int) loaded.getExceptions().get(0).getEventId();
		assertEquals(second, (long) loaded.getExceptions().get(0).getExceptionStartTime());
		assertEquals(0, (int) loaded.getExceptions().get(0).getStatus());
		assertTrue(mOperator.existException(id));
		assertTrue(mOperator.isExcetpion(movedId));
		assertFalse(mOperator.isExcetpion(id));
		assertTrue(mOperator.existOriginal(movedId));
		assertEquals(id, mOperator.getOriginalId(movedId));
		assertEquals(3, syncKey(id));

		// Ten o'clock stays ten o'clock across the change to summer time on March 30.
		long fourth = t(2014, 4, 14, 10);
		long fifth = t(2014, 4, 21, 10);
		// Expected pairs: the series on March 24, the moved exception under its own id at 12:00 on
		// March 31, nothing on April 7, then April 14 and 21; COUNT=5 ends the series before June.
		assertArrayEquals(new long[] { first, id, second + 2 * HOUR, movedId, fourth, id, fifth, id },
				occurrences(first, t(2014, 6, 1, 0)));

		// The calendar page deletes one occurrence by adding a deleted exception.
		EventStruct gone = event("Gym", fourth, null);
		gone.setOriginalEventId(id);
		gone.setExceptionStartTime(fourth);
		gone.setStatus(2);
		mOperator.add(gone);
		// Six entries are three occurrences, now that April 14 is gone.
		assertEquals(6, occurrences(first, t(2014, 6, 1, 0)).length);
		// The stored exceptions are not counted among the normal events.
		assertEquals(1, mOperator.loadNormalEvents().size());

		// Deleting the series removes its exceptions too, so movedId is no longer an exception and
		// no occurrence remains.
		mOperator.delete(id);
		assertFalse(mOperator.isExcetpion(movedId));
		assertEquals(0, occurrences(first, t(2014, 6, 1, 0)).length);
		// The same struct can be added again; deleteAll then leaves no normal events.
		mOperator.add(series);
		mOperator.deleteAll();
		assertEquals(0, mOperator.loadNormalEvents().size());
	}

	@Test
	public void seriesEndsBeforeAnOccurrence() throws Exception {
		long first = t(2014, 3, 24, 10);
		EventStruct series = event("Gym", first, "FREQ=WEEKLY");
		EventStruct moved = event("Gym late", t(2014, 4, 14, 12), null);
		moved.setExceptionStartTime(t(2014, 4, 14, 10));
		series.addException(moved);
		int id = mOperator.add(series);
		// Browsing far ahead stores the occurrences there.
		assertEquals(2, occurrences(t(2030, 1, 1, 0), t(2030, 1, 8, 0)).length);

		long third = t(2014, 4, 7, 10);
		// Ends the series at the third occurrence: the occurrences up to 2031 shrink to the first
		// two, the moved April 14 exception after the cut is not listed, and the series keeps no
		// exceptions.
		EventRecurrencOperator.updateRecurrenceUntil(third, (EventStruct) mOperator.load(id), true);
		assertArrayEquals(new long[] { first, id, t(2014, 3, 31, 10), id },
				occurrences(first, t(2031, 1, 1, 0)));
		assertFalse(mOperator.existException(id));
		EventStruct loaded = (EventStruct) mOperator.load(id);
		// UNTIL is set one second before the start of the third occurrence, so that start itself
		// falls outside the series.
		assertEquals(third - 1000, CalendarDateTime.parseDateTime(loaded.getRrules()[0].until));
	}
}
