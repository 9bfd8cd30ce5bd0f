package oms.android.vdata.calendar;

/**
 * The text form of repeat rules as the suite stores and compares them.
 */
public class Recurrence {

	/**
	 * The RRULE value of one rule, without the RRULE: name.
	 */
	public static String createRecurrenceValue(EventRecurrence recurrence) {
		return recurrence.toString();
	}
}
