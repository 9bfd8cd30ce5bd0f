// Part of the stand-in for Outlook's MAPI layer (stubs/mapi, see README): items kept as files.
package oms.mapi;

/**
 * An Outlook appointment: times in milliseconds, the reminder when reminderSet, and the repeat
 * pattern of a repeating one (null for a single appointment).
 */
public class OutlookAppointmentItem extends BaseOutlookItemData {

	public String subject;

	public String body;

	public String location;

	public long start;

	public long end;

	public boolean allDayEvent;

	public boolean reminderSet;

	public int reminderMinutesBeforeStart;

	public OutlookRecurrencePattern recurrencePattern;
}
