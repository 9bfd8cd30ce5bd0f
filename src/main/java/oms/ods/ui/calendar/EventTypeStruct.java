package oms.ods.ui.calendar;

/**
 * How the calendar page is shown.
 */
public class EventTypeStruct
{
    /**
     * True when the page is a list, without the all-day panel of the day view.
     */
    public boolean isList;
}
