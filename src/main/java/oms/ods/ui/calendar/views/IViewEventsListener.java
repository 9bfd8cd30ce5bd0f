package oms.ods.ui.calendar.views;

/**
 * Hears what the user does in a calendar view.
 */
public interface IViewEventsListener
{
    /**
     * The selection changed.
     */
    void selection();

    void doubleClicked(EventShow event);

    /**
     * The view asks to show date in another view: type 1 day, 2 month, 3 week.
     */
    void changeView(long date, int type);
}
