package oms.ods.ui.calendar.views;

/**
 * One occurrence of an event as the calendar views show it.
 */
public interface IEvent
{
    String getSubject();

    /**
     * The start moved by the event's zone offset.
     */
    long getCommonStart();

    long getCommonEnd();

    /**
     * The start of the occurrence; an all-day occurrence starts at local midnight.
     */
    long getEventStart();

    long getEventEnd();

    /**
     * True when the occurrence ends on a later day than it starts (all-day events too); the
     * views show it above the hours.
     */
    boolean isDayEvent();

    int getEventId();

    String getLocation();
}
