package oms.ods.ui.calendar;

import java.sql.SQLException;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.android.vdata.calendar.EventRecurrence;
import oms.ods.syncml.datastore.calendar.EventOperator;
import oms.ods.syncml.datastore.calendar.EventRecurrencOperator;
import oms.ods.syncml.datastore.calendar.IRecurIterator;
import oms.ods.syncml.datastore.calendar.RecurIteratorFactory;

/**
 * Saves the edit of an event, or of an occurrence of a repeating event, for the occurrences that
 * the event action names.
 */
public class RecurrenceOperatorHelp
{
    private final EventStruct mOriginal;

    private final EventStruct mEdited;

    private final int mAction;

    private final long mInstanceStart;

    /**
     * @param original
     *            the stored event
     * @param edited
     *            the edit, carrying what the original holds besides
     * @param action
     *            0 for an event that does not repeat, else CalendarUtils.CURRENT_EVENT,
     *            THIS_AND_FUTURE_EVENTS or ALL_EVENTS
     * @param instanceStart
     *            the start of the edited occurrence
     */
    public RecurrenceOperatorHelp(EventStruct original, EventStruct edited, int action,
            long instanceStart)
    {
        mOriginal = original;
        mEdited = edited;
        mAction = action;
        mInstanceStart = instanceStart;
    }

    /**
     * CURRENT_EVENT makes the occurrence an exception of the series; THIS_AND_FUTURE_EVENTS ends
     * the series before the occurrence and starts a new series with the edit, which from the
     * first occurrence is the whole series; 0 and ALL_EVENTS update the event itself.
     */
    public void updateEvent() throws SQLException
    {
        int id = (int) mOriginal.getEventId();
        switch (mAction)
        {
        case CalendarUtils.CURRENT_EVENT:
            mEdited.setRrules(null);
            startNewEvent();
            mEdited.setOriginalEventId(id);
            mEdited.setExceptionStartTime(mInstanceStart);
            EventOperator.instance().add(mEdited);
            return;
        case CalendarUtils.THIS_AND_FUTURE_EVENTS:
            if (mOriginal.getDtStart().longValue() != mInstanceStart)
            {
                // The edit may share its rule objects with the original, which ending the series
                // changes.
                EventRecurrence[] rules = EventRecurrencOperator.getEventRecurrence(
                        EventRecurrencOperator.getRecureRuleValue(mEdited));
                for (EventRecurrence rule : rules)
                {
                    // A counted series keeps, in the new one, the occurrences left from here.
                    IRecurIterator iterator = RecurIteratorFactory.getIterator(
                            mOriginal.getDtStart(), rule, mOriginal.getDtStart());
                    for (long time = iterator.getNext(); rule.count > 0 && time >= 0
                            && time < mInstanceStart; time = iterator.getNext())
                    {
                        rule.count--;
                    }
                }
                mEdited.setRrules(rules);
                EventRecurrencOperator.updateRecurrenceUntil(mInstanceStart, mOriginal,
                        CalendarUtils.ACTION_DELETE_REPEAT_FOLLOWING);
                startNewEvent();
                EventOperator.instance().add(mEdited);
                return;
            }
            break;
        default:
            break;
        }
        EventOperator.instance().update(id, mEdited);
    }

    /**
     * The edit is stored as an event of its own: without the original's exceptions and sync
     * identity.
     */
    private void startNewEvent()
    {
        mEdited.setExceptions(null);
        mEdited.setExdates(null);
        mEdited.setSyncId(0);
        mEdited.setUid(null);
    }
}
