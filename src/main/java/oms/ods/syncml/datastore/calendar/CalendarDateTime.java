package oms.ods.syncml.datastore.calendar;

import oms.ods.ui.calendar.CalendarUtils;

/**
 * Times in Calendar XML: UTC in the basic ISO 8601 form, 20140821T131300Z.
 */
class CalendarDateTime {

	/**
	 * Milliseconds of a Calendar XML time; a value without Z is read as UTC too, and an empty or
	 * unreadable one gives 0.
	 */
	static long parseDateTime(String value) {
		return CalendarUtils.parseDateToUTC(value);
	}

	static String formatDateTime(long time) {
		return CalendarUtils.formatDate(time);
	}
}
