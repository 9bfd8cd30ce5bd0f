package oms.ods.ui.calendar.views;

import java.util.List;

/**
 * What CalendarPanel asks of the view it shows (day, week, month or list).
 */
public interface ICalendarViewOperation
{
    /**
     * Disposes of the view.
     */
    void release();

    /**
     * Shows the period that holds date and reads its events again; the selection is cleared.
     */
    void refresh(long date);

    List<IEvent> getSelection();

    /**
     * The start of the selected empty hour, or null when none is selected.
     */
    Long getSelectedStart();

    Long getSelectedEnd();

    void setListener(IViewEventsListener listener);

    void deselectAll();

    void selectAll();
}
