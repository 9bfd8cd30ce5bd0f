package oms.ods.plugin.outlook.datastore.calendar;

import oms.android.vdata.calendar.CalendarStruct;
import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.android.vdata.calendar.EventRecurrence;
import oms.mapi.BaseOutlookItemData;
import oms.mapi.OutlookAppointmentItem;
import oms.mapi.OutlookRecurrencePattern;
import oms.ods.plugin.outlook.datastore.IOutlookDataComposer;
import oms.ods.syncml.datastore.calendar.EventOperator;
import oms.ods.syncml.datastore.calendar.EventXmlHelp;
import oms.ods.syncml.datastore.calendar.SyncRecurrence;
import oms.ods.ui.calendar.CalendarUtils;

/**
 * Turns an Outlook appointment into the Calendar XML of EventXmlHelp and back: subject, start,
 * end, all-day flag, location, body, reminder and repeat pattern. The pattern's codes are those
 * of Calendar:Recurrence (SyncRecurrence); here they pass through the event's repeat rule.
 */
public class OutlookCalendarComposer implements IOutlookDataComposer {

	/**
	 * The serializer state that writes every field.
	 */
	private static final int ADD = 1;

	private static final int LAST_WEEK = 5;

	public byte[] compose(BaseOutlookItemData obj) {
		if (obj == null) {
			return null;
		}
		OutlookAppointmentItem item = (OutlookAppointmentItem) obj;
		EventStruct event = new EventStruct();
		event.setTitle(item.subject);
		event.setDtStart(item.start);
		event.setDtEnd(item.end);
		event.setAllDay(item.allDayEvent);
		event.setLocation(item.location);
		event.setDescription(item.body);
		if (item.reminderSet) {
			event.setHasAlarm(true);
			event.addReminderList(new CalendarStruct.Reminder(1, item.reminderMinutesBeforeStart));
		}
		EventRecurrence rule = toRule(item.recurrencePattern);
		if (rule != null) {
			event.setRrules(new EventRecurrence[] { rule });
		}
		return new EventXmlHelp(event).serializer(ADD);
	}

	public BaseOutlookItemData parse(byte[] data) {
		EventXmlHelp help = new EventXmlHelp();
		try {
			help.parse(data);
		} catch (Exception e) {
			return null;
		}
		EventStruct event = help.getEventStruct();
		OutlookAppointmentItem item = new OutlookAppointmentItem();
		item.subject = event.getTitle();
		item.start = event.getDtStart();
		item.end = event.getDtEnd();
		item.allDayEvent = Boolean.TRUE.equals(event.getAllDay());
		item.location = event.getLocation();
		// XML reads every line break as LF; Outlook's text breaks lines with CRLF.
		String body = event.getDescription();
		item.body = body != null ? body.replace("\r\n", "\n").replace("\n", "\r\n") : null;
		item.reminderSet = Boolean.TRUE.equals(event.getHasAlarm())
				&& event.getReminderList() != null && !event.getReminderList().isEmpty();
		item.reminderMinutesBeforeStart = EventOperator.getReminderValue(event);
		EventRecurrence[] rules = event.getRrules();
		item.recurrencePattern = rules != null && rules.length > 0 ? toPattern(rules[0]) : null;
		return item;
	}

	/**
	 * The rule of a pattern, or null for none or a type the rule cannot hold.
	 */
	private static EventRecurrence toRule(OutlookRecurrencePattern pattern) {
		if (pattern == null) {
			return null;
		}
		EventRecurrence rule = new EventRecurrence();
		rule.freq = SyncRecurrence.getFreq(pattern.recurrenceType);
		if (rule.freq == 0) {
			return null;
		}
		rule.interval = pattern.interval;
		rule.count = pattern.occurrences;
		rule.until = pattern.patternEndDate != 0 ? CalendarUtils.formatDate(pattern.patternEndDate)
				: null;
		// Only the types on a weekday of a week have a week of the month.
		SyncRecurrence.setDayOfWeek(rule, pattern.dayOfWeekMask,
				pattern.recurrenceType == 3 || pattern.recurrenceType == 6 ? pattern.instance : null);
		if (pattern.dayOfMonth != 0) {
			rule.bymonthday = new int[] { pattern.dayOfMonth };
		}
		if (pattern.monthOfYear != 0) {
			rule.bymonth = new int[] { pattern.monthOfYear };
		}
		return rule;
	}

	/**
	 * The pattern of a rule, or null for a rule more often than daily.
	 */
	private static OutlookRecurrencePattern toPattern(EventRecurrence rule) {
		Integer type = SyncRecurrence.getType(rule);
		if (type == null) {
			return null;
		}
		OutlookRecurrencePattern pattern = new OutlookRecurrencePattern();
		pattern.recurrenceType = type;
		int place = rule.bydayNum != null ? rule.bydayNum[0] : 0;
		// Outlook counts every day, week, month or year as 1.
		pattern.interval = Math.max(rule.interval, 1);
		pattern.occurrences = rule.count;
		pattern.patternEndDate = CalendarUtils.parseDateToUTC(rule.until);
		Integer days = SyncRecurrence.getDayOfWeek(rule);
		pattern.dayOfWeekMask = days != null ? days : 0;
		pattern.instance = place < 0 ? LAST_WEEK : place;
		pattern.dayOfMonth = rule.bymonthday != null ? rule.bymonthday[0] : 0;
		pattern.monthOfYear = rule.bymonth != null ? rule.bymonth[0] : 0;
		return pattern;
	}
}
