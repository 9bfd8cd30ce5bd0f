// Part of the stand-in for Outlook's MAPI layer (stubs/mapi, see README): items kept as files.
package oms.mapi;

/**
 * How an Outlook appointment repeats. recurrenceType: 0 daily, 1 weekly, 2 monthly on a day, 3
 * monthly on a weekday of a week, 5 yearly on a day, 6 yearly on a weekday of a week.
 * dayOfWeekMask sums Sunday 1, Monday 2 ... Saturday 64; instance is the week of the month (1 to
 * 4, 5 the last); occurrences 0 and patternEndDate 0 (milliseconds) mean no such end.
 */
public class OutlookRecurrencePattern {

	public int recurrenceType;

	public int interval;

	public int dayOfWeekMask;

	public int dayOfMonth;

	public int monthOfYear;

	public int instance;

	public int occurrences;

	public long patternEndDate;
}
