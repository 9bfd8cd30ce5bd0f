package oms.ods.syncml.datastore.calendar;

import java.io.IOException;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.android.vdata.calendar.EventRecurrence;
import oms.syncml.ds.xml.CalendarXml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The Calendar:Recurrence element of Calendar XML, from and to the event's first repeat rule.
 * Its children, each written only when set:
 * Calendar:Recurrence_Type (0 daily, 1 weekly, 2 monthly on a day, 3 monthly on a weekday of a
 * week, 5 yearly on a day, 6 yearly on a weekday of a week), Calendar:Recurrence_Interval,
 * Calendar:Recurrence_Until (a Calendar XML time), Calendar:Recurrence_Occurrences,
 * Calendar:Recurrence_DayOfWeek (the sum of Sunday 1, Monday 2, Tuesday 4 ... Saturday 64),
 * Calendar:Recurrence_WeekOfMonth (1 to 4, 5 the last), Calendar:Recurrence_DayOfMonth and
 * Calendar:Recurrence_MonthOfYear (1 to 12).
 */
public class SyncRecurrence {

	private static final String PREFIX = "Calendar:Recurrence_";
	private static final int LAST_WEEK = 5;

	private Integer mType;
	private Integer mInterval;
	private String mUntil;
	private Integer mOccurrences;
	private Integer mDayOfWeek;
	private Integer mWeekOfMonth;
	private Integer mDayOfMonth;
	private Integer mMonthOfYear;

	/**
	 * Reads the children of Calendar:Recurrence; the parser is left on its end tag.
	 */
	public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ((PREFIX + "Until").equals(name)) {
				mUntil = parser.nextText();
			} else if ((PREFIX + "Type").equals(name)) {
				mType = number(parser);
			} else if ((PREFIX + "Interval").equals(name)) {
				mInterval = number(parser);
			} else if ((PREFIX + "Occurrences").equals(name)) {
				mOccurrences = number(parser);
			} else if ((PREFIX + "DayOfWeek").equals(name)) {
				mDayOfWeek = number(parser);
			} else if ((PREFIX + "WeekOfMonth").equals(name)) {
				mWeekOfMonth = number(parser);
			} else if ((PREFIX + "DayOfMonth").equals(name)) {
				mDayOfMonth = number(parser);
			} else if ((PREFIX + "MonthOfYear").equals(name)) {
				mMonthOfYear = number(parser);
			} else {
				CalendarXml.bypassTag(parser);
			}
		}
	}

	private static Integer number(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		return Integer.valueOf(parser.nextText().trim());
	}

	/**
	 * Writes nothing when the event does not repeat.
	 */
	public void serialize(XmlSerializer serilizer) throws IllegalArgumentException,
			IllegalStateException, IOException {
		if (mType == null) {
			return;
		}
		serilizer.startTag(null, "Calendar:Recurrence");
		CalendarXml.notPutEmptyValue(serilizer, PREFIX + "Type", mType);
		CalendarXml.notPutEmptyValue(serilizer, PREFIX + "Interval", mInterval);
		CalendarXml.notPutEmptyValue(serilizer, PREFIX + "Until", mUntil);
		CalendarXml.notPutEmptyValue(serilizer, PREFIX + "Occurrences", mOccurrences);
		CalendarXml.notPutEmptyValue(serilizer, PREFIX + "DayOfWeek", mDayOfWeek);
		CalendarXml.notPutEmptyValue(serilizer, PREFIX + "WeekOfMonth", mWeekOfMonth);
		CalendarXml.notPutEmptyValue(serilizer, PREFIX + "DayOfMonth", mDayOfMonth);
		CalendarXml.notPutEmptyValue(serilizer, PREFIX + "MonthOfYear", mMonthOfYear);
		serilizer.endTag(null, "Calendar:Recurrence");
	}

	/**
	 * Takes the event's first rule; further rules do not cross, nor do rules more often than
	 * daily. Only the first of several month days and months is sent.
	 */
	public void toServer(EventStruct event) {
		EventRecurrence[] rules = event.getRrules();
		if (rules == null || rules.length == 0) {
			return;
		}
		EventRecurrence rule = rules[0];
		int place = rule.bydayNum != null ? rule.bydayNum[0] : 0;
		mType = getType(rule);
		if (mType == null) {
			return;
		}
		mInterval = rule.interval > 1 ? rule.interval : null;
		mUntil = rule.until;
		mOccurrences = rule.count > 0 ? rule.count : null;
		mDayOfWeek = getDayOfWeek(rule);
		mWeekOfMonth = place == 0 ? null : place < 0 ? LAST_WEEK : place;
		mDayOfMonth = rule.bymonthday != null ? rule.bymonthday[0] : null;
		mMonthOfYear = rule.bymonth != null ? rule.bymonth[0] : null;
	}

	/**
	 * Sets the parsed rule as the event's only rule; an unknown type leaves the event unchanged.
	 */
	public void toPhone(EventStruct eventStruct) {
		if (mType == null) {
			return;
		}
		EventRecurrence rule = new EventRecurrence();
		rule.freq = getFreq(mType);
		if (rule.freq == 0) {
			return;
		}
		rule.interval = mInterval != null ? mInterval : 0;
		rule.until = mUntil;
		rule.count = mOccurrences != null ? mOccurrences : 0;
		if (mDayOfWeek != null) {
			setDayOfWeek(rule, mDayOfWeek, mWeekOfMonth);
		}
		if (mDayOfMonth != null) {
			rule.bymonthday = new int[] { mDayOfMonth };
		}
		if (mMonthOfYear != null) {
			rule.bymonth = new int[] { mMonthOfYear };
		}
		eventStruct.setRrules(new EventRecurrence[] { rule });
	}

	/**
	 * The Recurrence_Type of a rule, or null for a rule more often than daily.
	 */
	public static Integer getType(EventRecurrence rule) {
		boolean place = rule.bydayNum != null && rule.bydayNum[0] != 0;
		switch (rule.freq) {
		case EventRecurrence.DAILY:
			return 0;
		case EventRecurrence.WEEKLY:
			return 1;
		case EventRecurrence.MONTHLY:
			return place ? 3 : 2;
		case EventRecurrence.YEARLY:
			return place ? 6 : 5;
		default:
			return null;
		}
	}

	/**
	 * The rule's freq for a Recurrence_Type, 0 for an unknown type.
	 */
	public static int getFreq(int type) {
		switch (type) {
		case 0:
			return EventRecurrence.DAILY;
		case 1:
			return EventRecurrence.WEEKLY;
		case 2:
		case 3:
			return EventRecurrence.MONTHLY;
		case 5:
		case 6:
			return EventRecurrence.YEARLY;
		default:
			return 0;
		}
	}

	/**
	 * The sum of the rule's weekdays (Sunday 1, Monday 2 ... Saturday 64), null for none.
	 */
	public static Integer getDayOfWeek(EventRecurrence rule) {
		if (rule.byday == null) {
			return null;
		}
		int days = 0;
		for (int day : rule.byday) {
			days |= 1 << (day - 1);
		}
		return days;
	}

	/**
	 * Sets the rule's weekdays from such a sum, each in the week of the month given (1 to 4, 5
	 * the last; null for every week). A sum of 0 sets none.
	 */
	public static void setDayOfWeek(EventRecurrence rule, int dayOfWeek, Integer weekOfMonth) {
		int count = Integer.bitCount(dayOfWeek);
		if (count == 0) {
			return;
		}
		rule.byday = new int[count];
		rule.bydayNum = new int[count];
		for (int day = 1, i = 0; i < count; day++) {
			if ((dayOfWeek & (1 << (day - 1))) != 0) {
				rule.byday[i] = day;
				rule.bydayNum[i++] = weekOfMonth == null ? 0
						: weekOfMonth == LAST_WEEK ? -1 : weekOfMonth;
			}
		}
	}
}
