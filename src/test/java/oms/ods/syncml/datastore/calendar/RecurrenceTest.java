/*
 * Checks recurrence handling with the default zone set to Europe/Berlin: preset repeat choices and
 * their rules, the occurrences that iterators from RecurIteratorFactory produce, how an edited
 * start that misses the pattern is moved, and reading and writing durations. Times come from
 * EventOperatorTest.t, so expected occurrences are wall-clock hours in Berlin.
 */
package oms.ods.syncml.datastore.calendar;

import static oms.ods.syncml.datastore.calendar.EventOperatorTest.event;
import static oms.ods.syncml.datastore.calendar.EventOperatorTest.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.TimeZone;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.android.vdata.calendar.Dur;
import oms.android.vdata.calendar.EventRecurrence;
import oms.ods.ui.calendar.CalendarUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RecurrenceTest {

	private TimeZone mDefaultZone;

	@Before
	public void setUp() {
		mDefaultZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mDefaultZone);
	}

	private static EventRecurrence rule(String text) {
		// Parses the text and takes the first rule of the returned array.
		return EventRecurrencOperator.getEventRecurrence(text)[0];
	}

	private static void assertOccurrences(IRecurIterator iterator, long... times) {
		for (long time : times) {
			// Comparing Date values makes a failure show readable times; an expected -1 checks
			// that the iterator has ended.
			assertEquals(new Date(time), new Date(iterator.getNext()));
		}
	}

	@Test
	public void repeatChoicesTurnIntoRulesAndBack() {
		EventRecurrencOperator operator = new EventRecurrencOperator();
		// The fifth Friday of August 2014, which the dialog calls the last.
		long start = t(2014, 8, 29, 9);
		operator.setStartTime(start);
		EventStruct event = event("Choice", start, null);
		// Every preset position below REPEATS_CUSTOM must turn into a rule and be recognised as
		// the same position again.
		for (int position = 0; position < CalendarUtils.REPEATS_CUSTOM; position++) {
			event.setRrules(operator.getRecurrenceRule(position));
			assertEquals(position, operator.getRepeatPosition(event));
		}
		// Position 4 gives the monthly rule on the last Friday, which the start on August 29 fits.
		assertEquals("FREQ=MONTHLY;BYDAY=-1FR", operator.getRecurrenceRule(4)[0].toString());
		// An every-other-day rule matches no preset, so it maps to REPEATS_CUSTOM.
		event.setRrules(EventRecurrencOperator.getEventRecurrence("FREQ=DAILY;INTERVAL=2"));
		assertEquals(CalendarUtils.REPEATS_CUSTOM, operator.getRepeatPosition(event));
	}

	@Test
	public void rulesGiveTheirOccurrences() {
		long lastFriday = t(2014, 8, 29, 9);
		// The last Friday of each month: August 29, September 26 and October 31.
		assertOccurrences(RecurIteratorFactory.getIterator(lastFriday, rule("FREQ=MONTHLY;BYDAY=-1FR"),
				lastFriday), lastFriday, t(2014, 9, 26, 9), t(2014, 10, 31, 9));

		long monday = t(2014, 3, 17, 10);
		// Every second week on Monday and Wednesday: March 17 and 19, then March 31 after the
		// skipped week; COUNT=3 ends it there, hence -1.
		assertOccurrences(RecurIteratorFactory.getIterator(monday,
				rule("FREQ=WEEKLY;INTERVAL=2;COUNT=3;BYDAY=MO,WE"), monday),
				monday, t(2014, 3, 19, 10), t(2014, 3, 31, 10), -1);

		long leapDay = t(2012, 2, 29, 8);
		// Starting on February 29, 2012, the yearly rule skips the years without that day and next
		// gives February 29, 2016.
		assertOccurrences(RecurIteratorFactory.getIterator(leapDay, rule("FREQ=YEARLY"), leapDay),
				leapDay, t(2016, 2, 29, 8));

		// A date-only UNTIL of March 18 still includes 10:00 on that day before the iterator ends.
		assertOccurrences(RecurIteratorFactory.getIterator(monday,
				rule("FREQ=DAILY;UNTIL=20140318"), monday), monday, t(2014, 3, 18, 10), -1);
	}

	@Test
	public void editedStartMovesToTheNextOccurrence() {
		long monday = t(2014, 3, 17, 10);
		// The third argument is the edited start; Tuesday March 25 at 14:00 does not fit a Monday
		// rule, so the next occurrence is Monday March 31, keeping the edited 14:00.
		IRecurIterator tuesday = RecurIteratorFactory.getIterator(monday, rule("FREQ=WEEKLY"),
				t(2014, 3, 25, 14));
		assertFalse(tuesday.isStartTimeLegal());
		assertEquals(t(2014, 3, 31, 14), tuesday.getNext());
		assertTrue(RecurIteratorFactory.getIterator(monday, rule("FREQ=WEEKLY"), t(2014, 3, 24, 14))
				.isStartTimeLegal());
		// March 24 fits plain weekly, but with INTERVAL=2 counted from March 17 it falls in a
		// skipped week.
		assertFalse(RecurIteratorFactory.getIterator(monday, rule("FREQ=WEEKLY;INTERVAL=2"),
				t(2014, 3, 24, 14)).isStartTimeLegal());
	}

	@Test
	public void durationsReadAndWrite() {
		Date start = new Date(t(2014, 8, 21, 9));
		// One and a half hours after 9:00 is 10:30, and two weeks after August 21 is September 4.
		assertEquals(t(2014, 8, 21, 10) + 30 * 60000, new Dur("PT1H30M").getTime(start).getTime());
		assertEquals(t(2014, 9, 4, 9), new Dur("P2W").getTime(start).getTime());
		// The 26 hours between the dates are written as one day and two hours; an end before the
		// start gives a negative duration, and equal dates give PT0S.
		assertEquals("P1DT2H", new Dur(start, new Date(t(2014, 8, 22, 11))).toString());
		assertEquals("-PT15M", new Dur(new Date(15 * 60000), new Date(0)).toString());
		assertEquals("PT0S", new Dur(start, start).toString());
	}
}
