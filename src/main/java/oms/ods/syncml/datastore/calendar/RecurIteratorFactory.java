package oms.ods.syncml.datastore.calendar;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.TimeZone;

import oms.android.vdata.calendar.EventRecurrence;

/**
 * Makes iterators over the occurrences of a repeat rule. The rule's periods (every second week,
 * every month...) and COUNT are counted from the original start's day; each occurrence is at the
 * time of day of the given start, so that an edited start keeps its new time.
 */
public class RecurIteratorFactory {

	/**
	 * A rule that never matches stops the walk this many years after its first day.
	 */
	private static final int MAX_YEARS = 100;

	/**
	 * Days and times are taken in the default time zone.
	 */
	public static IRecurIterator getIterator(long originalStart, EventRecurrence rule, long start) {
		return getIterator(originalStart, rule, start, TimeZone.getDefault());
	}

	public static IRecurIterator getIterator(long originalStart, EventRecurrence rule, long start,
			TimeZone timeZone) {
		return new RuleIterator(originalStart, rule, start, timeZone.toZoneId());
	}

	private static class RuleIterator implements IRecurIterator {
		private final EventRecurrence mRule;
		private final ZoneId mZone;
		private final LocalDate mOrigin;
		private final LocalDate mStartDay;
		private final LocalTime mTime;
		private final long mStart;
		private final long mUntil;
		private final LocalDate mLast;
		private LocalDate mDay;
		private int mFound;

		RuleIterator(long originalStart, EventRecurrence rule, long start, ZoneId zone) {
			mRule = rule;
			mZone = zone;
			mStart = start;
			mOrigin = Instant.ofEpochMilli(originalStart).atZone(zone).toLocalDate();
			ZonedDateTime begin = Instant.ofEpochMilli(start).atZone(zone);
			mStartDay = begin.toLocalDate();
			mTime = begin.toLocalTime();
			// The walk starts at the earlier day, so a start moved before the original one can
			// still be legal.
			mDay = mStartDay.isBefore(mOrigin) ? mStartDay : mOrigin;
			mLast = mDay.plusYears(MAX_YEARS);
			String until = rule.until;
			if (until != null && until.length() == 8) {
				// A date alone ends the rule at the end of that day.
				until += "T235959Z";
			}
			mUntil = until == null ? Long.MAX_VALUE : CalendarDateTime.parseDateTime(until);
		}

		public boolean isStartTimeLegal() {
			return matches(mStartDay) && mStart <= mUntil;
		}

		public long getNext() {
			while (!mDay.isAfter(mLast)) {
				LocalDate day = mDay;
				mDay = mDay.plusDays(1);
				if (!matches(day)) {
					continue;
				}
				mFound++;
				long time = day.atTime(mTime).atZone(mZone).toInstant().toEpochMilli();
				if (time > mUntil || (mRule.count > 0 && mFound > mRule.count)) {
					break;
				}
				if (time >= mStart) {
					return time;
				}
			}
			mDay = mLast.plusDays(1);
			return -1;
		}

		/**
		 * Whether day is in a period the interval keeps and passes the BY parts; without them a
		 * weekly rule keeps the original weekday, a monthly one its day of the month and a yearly
		 * one its month and day.
		 */
		private boolean matches(LocalDate day) {
			long period;
			switch (mRule.freq) {
			case EventRecurrence.DAILY:
				period = ChronoUnit.DAYS.between(mOrigin, day);
				break;
			case EventRecurrence.WEEKLY:
				period = Math.floorDiv(ChronoUnit.DAYS.between(
						mOrigin.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)), day), 7);
				break;
			case EventRecurrence.MONTHLY:
				period = (day.getYear() - mOrigin.getYear()) * 12 + day.getMonthValue()
						- mOrigin.getMonthValue();
				break;
			case EventRecurrence.YEARLY:
				period = day.getYear() - mOrigin.getYear();
				break;
			default:
				return false;
			}
			if (Math.floorMod(period, Math.max(mRule.interval, 1)) != 0) {
				return false;
			}
			if (mRule.bymonth != null) {
				if (!contains(mRule.bymonth, day.getMonthValue(), 0)) {
					return false;
				}
			} else if (mRule.freq == EventRecurrence.YEARLY
					&& day.getMonthValue() != mOrigin.getMonthValue()) {
				return false;
			}
			int length = day.lengthOfMonth();
			int dayOfMonth = day.getDayOfMonth();
			if (mRule.bymonthday != null
					&& !contains(mRule.bymonthday, dayOfMonth, dayOfMonth - length - 1)) {
				return false;
			}
			if (mRule.byday != null) {
				return matchesWeekDay(day, dayOfMonth, length);
			}
			if (mRule.bymonthday != null || mRule.freq == EventRecurrence.DAILY) {
				return true;
			}
			if (mRule.freq == EventRecurrence.WEEKLY) {
				return day.getDayOfWeek() == mOrigin.getDayOfWeek();
			}
			return dayOfMonth == mOrigin.getDayOfMonth();
		}

		/**
		 * A weekday with a place counts it within the month: 2 the second, -1 the last.
		 */
		private boolean matchesWeekDay(LocalDate day, int dayOfMonth, int length) {
			// Calendar numbering: SUNDAY 1 to SATURDAY 7.
			int weekDay = day.getDayOfWeek().getValue() % 7 + 1;
			for (int i = 0; i < mRule.byday.length; i++) {
				int place = mRule.bydayNum == null ? 0 : mRule.bydayNum[i];
				if (mRule.byday[i] == weekDay && (place == 0
						|| place == (dayOfMonth - 1) / 7 + 1
						|| place == -((length - dayOfMonth) / 7 + 1))) {
					return true;
				}
			}
			return false;
		}

		private static boolean contains(int[] values, int value, int fromEnd) {
			for (int item : values) {
				if (item == value || (item < 0 && item == fromEnd)) {
					return true;
				}
			}
			return false;
		}
	}
}
