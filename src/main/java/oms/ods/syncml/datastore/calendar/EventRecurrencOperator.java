package oms.ods.syncml.datastore.calendar;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.android.vdata.calendar.EventRecurrence;
import oms.ods.protocol.TextUtils;
import oms.ods.syncml.db.DatabaseOperator;
import oms.ods.ui.calendar.CalendarUtils;

/**
 * The repeat rules and excluded dates of events: their text in the RRULE and EXDATE columns, the
 * rules behind the repeat choices of the event dialog (CalendarUtils.DOES_NOT_REPEAT to
 * REPEATS_CUSTOM), and the end of a series.
 */
public class EventRecurrencOperator {

	private static final String RULE_SEPARATOR = "\n";
	private static final String EXDATE_SEPARATOR = ",";

	private long mStartTime;

	/**
	 * The start the repeat choices are built for: its weekday, place in the month and date.
	 */
	public void setStartTime(long startTime) {
		mStartTime = startTime;
	}

	/**
	 * The rule of a repeat choice for the start set last; null for DOES_NOT_REPEAT and for
	 * REPEATS_CUSTOM, which no choice builds.
	 */
	public EventRecurrence[] getRecurrenceRule(int position) {
		return getRecurrenceRule(position, mStartTime);
	}

	private static EventRecurrence[] getRecurrenceRule(int position, long start) {
		Calendar calendar = CalendarUtils.getCurrentCalendar(start);
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		EventRecurrence rule = new EventRecurrence();
		switch (position) {
		case CalendarUtils.REPEATS_DAILY:
			rule.freq = EventRecurrence.DAILY;
			break;
		case CalendarUtils.REPEATS_EVERY_WEEKDAY:
			rule.freq = EventRecurrence.WEEKLY;
			rule.byday = new int[] { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
					Calendar.THURSDAY, Calendar.FRIDAY };
			break;
		case CalendarUtils.REPEATS_WEEKLY_ON_DAY:
			rule.freq = EventRecurrence.WEEKLY;
			rule.byday = new int[] { weekDay };
			break;
		case CalendarUtils.REPEATS_MONTHLY_ON_DAY_COUNT:
			rule.freq = EventRecurrence.MONTHLY;
			rule.byday = new int[] { weekDay };
			// The fifth such weekday is always the last of its month, as the dialog names it.
			int place = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
			rule.bydayNum = new int[] { place == 5 ? -1 : place };
			break;
		case CalendarUtils.REPEATS_MONTHLY_ON_DAY:
			rule.freq = EventRecurrence.MONTHLY;
			rule.bymonthday = new int[] { dayOfMonth };
			break;
		case CalendarUtils.REPEATS_YEARLY:
			rule.freq = EventRecurrence.YEARLY;
			rule.bymonth = new int[] { calendar.get(Calendar.MONTH) + 1 };
			rule.bymonthday = new int[] { dayOfMonth };
			break;
		default:
			return null;
		}
		return new EventRecurrence[] { rule };
	}

	/**
	 * The choice whose rule the event's one rule is, UNTIL and COUNT aside, built for the event's
	 * own start (the start set last when it has none); REPEATS_CUSTOM for any other rules.
	 */
	public int getRepeatPosition(EventStruct event) {
		EventRecurrence[] rules = event.getRrules();
		if (rules == null || rules.length == 0) {
			return CalendarUtils.DOES_NOT_REPEAT;
		}
		long start = event.getDtStart() != null ? event.getDtStart() : mStartTime;
		String value = withoutEnd(rules[0]);
		for (int position = CalendarUtils.REPEATS_DAILY; rules.length == 1
				&& position < CalendarUtils.REPEATS_CUSTOM; position++) {
			if (withoutEnd(getRecurrenceRule(position, start)[0]).equals(value)) {
				return position;
			}
		}
		return CalendarUtils.REPEATS_CUSTOM;
	}

	private static String withoutEnd(EventRecurrence rule) {
		return rule.toString().replaceAll(";(UNTIL|COUNT)=[^;]*", "");
	}

	/**
	 * The RRULE column: the rules one a line; null when the event does not repeat.
	 */
	public static String getRecureRuleValue(EventStruct event) {
		EventRecurrence[] rules = event.getRrules();
		if (rules == null || rules.length == 0) {
			return null;
		}
		StringBuilder value = new StringBuilder();
		for (EventRecurrence rule : rules) {
			value.append(value.length() > 0 ? RULE_SEPARATOR : "").append(rule);
		}
		return value.toString();
	}

	/**
	 * The rules of an RRULE column; null for an empty one.
	 */
	public static EventRecurrence[] getEventRecurrence(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		String[] lines = value.split(RULE_SEPARATOR);
		EventRecurrence[] rules = new EventRecurrence[lines.length];
		for (int i = 0; i < lines.length; i++) {
			rules[i] = new EventRecurrence();
			rules[i].parse(lines[i]);
		}
		return rules;
	}

	/**
	 * The EXDATE column: the dates in the Calendar XML time form, comma separated; null for none.
	 */
	public static String getExdateValue(EventStruct event) {
		long[] exdates = event.getExdates();
		if (exdates == null || exdates.length == 0) {
			return null;
		}
		StringBuilder value = new StringBuilder();
		for (long exdate : exdates) {
			value.append(value.length() > 0 ? EXDATE_SEPARATOR : "")
					.append(CalendarDateTime.formatDateTime(exdate));
		}
		return value.toString();
	}

	public static long[] getExdate(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		String[] items = value.split(EXDATE_SEPARATOR);
		long[] exdates = new long[items.length];
		for (int i = 0; i < items.length; i++) {
			exdates[i] = CalendarDateTime.parseDateTime(items[i]);
		}
		return exdates;
	}

	/**
	 * The RRULE stored for the event id, null when it has none.
	 */
	public static String getOriginalRuleValue(int id) throws SQLException {
		PreparedStatement stat = DatabaseOperator.instance().getConn()
				.prepareStatement("SELECT RRULE FROM EVENTS WHERE ID=?");
		stat.setInt(1, id);
		ResultSet result = stat.executeQuery();
		String value = result.next() ? result.getString(1) : null;
		result.close();
		stat.close();
		return value;
	}

	/**
	 * Ends the stored series of the loaded event before the occurrence at instanceStart: each rule
	 * gets UNTIL one second earlier in place of any COUNT. When deleting
	 * (CalendarUtils.ACTION_DELETE_REPEAT_FOLLOWING), the exceptions of the occurrences from
	 * instanceStart on go too; when updating they are left for the caller.
	 */
	public static void updateRecurrenceUntil(long instanceStart, EventStruct event,
			boolean isDelete) throws SQLException {
		for (EventRecurrence rule : event.getRrules()) {
			rule.until = CalendarDateTime.formatDateTime(instanceStart - CalendarUtils.SECOND_MILLIS);
			rule.count = 0;
		}
		Connection conn = DatabaseOperator.instance().getConn();
		int id = (int) event.getEventId();
		if (isDelete) {
			PreparedStatement stat = conn.prepareStatement(
					"DELETE FROM EVENTS WHERE originalEvent=? AND originalInstanceTime>=?");
			stat.setInt(1, id);
			stat.setLong(2, instanceStart);
			stat.executeUpdate();
			stat.close();
		}
		new EventOperator(conn).update(event, id);
	}
}
