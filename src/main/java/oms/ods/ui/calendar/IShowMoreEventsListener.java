package oms.ods.ui.calendar;

/**
 * Hears a request to see the events of a day that did not fit where it is shown.
 */
public interface IShowMoreEventsListener
{
}
