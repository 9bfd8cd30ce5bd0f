/*
 * Runs the calendar day view's event actions: creating, editing, deleting and moving events
 * through dialogs and the datastore operators. The constructor stores the panel and helpers and
 * then refreshes. The create methods open a CalendarDialog and refresh only when it closes with
 * OK. The static delete and edit methods load the event by id, and for a recurring event they
 * first ask for a scope through showEventAction, where -1 means cancelled. A delete then either
 * adds a cancelled exception record for one occurrence, cuts the recurrence back at that
 * occurrence, or removes the whole event. Database errors are printed and reported as -1 or false.
 */
package oms.ods.ui.calendar;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.android.vdata.calendar.CalendarStruct.InstanceStruct;
import oms.android.vdata.calendar.EventRecurrence;
import oms.ods.language.LanguageManager;
import oms.ods.protocol.TextUtils;
import oms.ods.syncml.datastore.calendar.EventOperator;
import oms.ods.syncml.datastore.calendar.EventRecurrencOperator;
import oms.ods.syncml.datastore.calendar.InstanceOperator;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class CalendarViewer
{

    private Composite mDayPanel;

    private static final int LIMIT_DISTANT_STARTANDEND_TIME = 900000;

    private static final int EDIT_EVENT = 1;

    private static final int UPDATE_EVENT = 2;

    private static final int UPDATE_TOOLBAR_STATUS = 3;

    private static final int CREATE_CALENDAR_BY_SELECTEDTIME = 4;

    private static final String NO_SUBJECT = LanguageManager.CALENDAR_NO_SUBJECT;

    /** 添加全勤事件的Action. */
    protected static final int ADD_ALLDAY_EVENT = 5;

    /** 删除全勤事件的Action. */
    protected static final int REMOVE_ALLDAY_EVENT = 6;

    /** 刷新视图的Action. */
    protected static final int REFRESH_VIEW = 7;

    /** 显示事件操作的Action. */
    protected static final int SHOW_EVENT_ACTION = 8;

    /** 新建事件的Action. */
    protected static final int NEW_EVENT = 9;

    /** 查看更多事件的Action. */
    protected static final int SHOW_MORE_EVENTS = 10;

    private int mAction;

    /**
     * Start of the selected time range, which createCaledarBySelectTime passes to the dialog as
     * the new event's start.
     */
    private long selectStartTime;

    private long selectEndTime;

    /**
     * The repaint range and event id are passed to updateByTime by updateCalendar, so they must be
     * set before it is called.
     */
    private long repaintStartTime;

    private long repaintEndTime;

    private int repaintEventID;

    private CalendarPanel mParent;

    /**
     * Start time used by createCalendar, set to the current time in milliseconds when the viewer
     * is built.
     */
    private long mStartTime = new Date().getTime();

    private long mEndTime;

    private EventStruct allDayEvent;

    private static final String RECURRENCE_VALUE = LanguageManager.CALENDAR_RECURRENCE_VALUE;

    private static final String TAG = null;

    /**
     * Looks up stored occurrences by id for updateEventData.
     */
    private InstanceOperator mInstance;

    private int eventId = 0;

    /**
     * Id of the occurrence that updateEventData works on; the loaded instance is read directly, so
     * the id must refer to a stored instance.
     */
    private int instanceId = 0;

    private long instanceStart = 0;

    private long instanceEnd = 0;

    private InstanceStruct mInstanceStruct;

    private EventTypeStruct mEventTypeStruct;

    private boolean existAllDay;

    private SelectCalPanel mSelectCalPanel;

    private IShowMoreEventsListener listener;

    private Date mDate;

    /**
     * 设置查看更多事件的监听者.
     * 
     * @param listener
     *            设置查看更多事件的监听者.
     */
    public void setListener(IShowMoreEventsListener listener)
    {
        this.listener = listener;
    }

    /**
     * Builds a viewer with no panel, parent or operators; only mStartTime gets a value, from its
     * initialiser.
     */
    public CalendarViewer()
    {
    }

    /**
     * The panel and helper fields are assigned before initView and refresh run, so both can use
     * them; the syncPanel argument is not stored.
     */
    public CalendarViewer(Composite dayPanel, CalendarPanel parent,
            EventTypeStruct eventTypeStruct,
            SelectCalPanel selectCalPanel, SyncPanel syncPanel)
    {
        mInstance = new InstanceOperator();
        mSelectCalPanel = selectCalPanel;
        mParent = parent;
        mEventTypeStruct = eventTypeStruct;
        mDayPanel = dayPanel;
        // 设置界面
        initView();
        
        refresh();
    }

    private void initView()
    {
    }

    private void setView(final List<EventStruct> calList)
    {
    }

    /**
     * 获取事件说明
     * 
     * @param event
     * @return
     */
    private String getSummary(EventStruct event)
    {
        String title = event.getTitle();
        String location = event.getLocation();
        if (TextUtils.isEmpty(title))
        {
            title = NO_SUBJECT;
        }
        if (!TextUtils.isEmpty(location))
        {
            title += " " + location;
        }
        String time = "";
        // SECOND_MILLIS is taken off the end before the days are compared, so an event that ends
        // exactly at midnight counts as ending on the day before. For example, a start on day 5
        // with an end at 00:00 on day 6 compares day 5 with day 5 and shows a single date.
        if (CalendarUtils.getDay(event.getDtStart().longValue()) == CalendarUtils
                .getDay(event.getDtEnd().longValue() - CalendarUtils.SECOND_MILLIS))
        {
            time = "("
                    + CalendarUtils.formatLongToDate(event.getDtStart()
                            .longValue()) + ")";
        }
        else
        {
            time = "("
                    + CalendarUtils.formatLongToDate(event.getDtStart()
                            .longValue())
                    + "~"
                    + CalendarUtils.formatLongToDate(event.getDtEnd()
                            .longValue() - CalendarUtils.SECOND_MILLIS) + ")";
        }
        return title + "  " + time;
    }

    /**
     * Reloads the view's data; every dialog in this class calls it after closing with OK.
     */
    public void refresh()
    {
        loadData();
    }

    private void loadData()
    {

    }

    public void createCalendar()
    {
        // A start that is a whole multiple of 86400 is shifted by
        // CalendarUtils.getCurrentTimeValue(); any other start is used as stored.
        if (mStartTime % 86400L == 0)
        {
            mStartTime = mStartTime + CalendarUtils.getCurrentTimeValue();
        }
        // The default end is the start plus one hour. For example, a 10:00
        // start gives an 11:00 end.
        CalendarDialog calendarDialog = CalendarDialog.createCalendar(mDayPanel.getShell(),
                mStartTime, mStartTime + CalendarUtils.HOUR_MILLIS, mEventTypeStruct.isList);
        // Only an OK result refreshes the view; after a cancel the view stays as it was.
        if (calendarDialog.open() == Window.OK)
        {
            // 刷新
            refresh();
        }
    }

    /**
     * Works like createCalendar, but the selected range supplies both the start and the end, and
     * no list flag is passed.
     */
    private void createCaledarBySelectTime()
    {
        CalendarDialog calendarDialog = CalendarDialog.createCalendar(
                mDayPanel.getShell(), selectStartTime, selectEndTime);
        if (calendarDialog.open() == Window.OK)
        {
            // 刷新
            refresh();
        }
    }

    /**
     * 在某事件执行某动作
     */
    private void getEventDataBeforAction()
    {

    }

    /**
     * 删除事件
     * 
     * @param shell
     * @return 选择的删除范围，非定期事件返回0; -1 on a database error
     */
    public static int actionDel(int eventId, long instanceStart,
            long instanceEnd, Shell shell)
    {
    	// Stays 0 when the event is missing or not recurring, so a 0 result can mean that nothing
    	// was shown to the user.
    	int action = 0;
        try
        {
            EventStruct event = (EventStruct) EventOperator.instance().load(
                    eventId);
            // A missing event is treated as already deleted: nothing is written and 0 is returned.
            if (event == null)
            {
                return action;
            }

            // A non-recurring event skips the scope dialog and the method returns 0.
            if (event.getRrules() == null)
            {
                deleteSingle(eventId, event);
                return action;
            }

            // Mode 1 asks for the delete scope. A cancel gives -1, which matches no case below, so
            // nothing is changed and -1 is returned.
            action = showEventAction(shell, 1);

            switch (action)
            {
                case CalendarUtils.CURRENT_EVENT:
                    // Cancels one occurrence by adding a new record with status 2 that points to
                    // the recurring event and stores the occurrence start as its exception start;
                    // the recurring event itself is not changed.
                    EventStruct eventStruct = new EventStruct();
                    eventStruct.setTitle(event.getTitle());
                    eventStruct.setDtStart(instanceStart);
                    eventStruct.setDtEnd(instanceEnd);
                    eventStruct.setOriginalEventId(eventId);
                    eventStruct.setExceptionStartTime(instanceStart);
                    eventStruct.setStatus(2);
                    eventStruct.setTimezone(event.getTimezone());
                    EventOperator.instance().add(eventStruct);
                    break;
                case CalendarUtils.THIS_AND_FUTURE_EVENTS:
                    if (event != null)
                    {
                        // When the chosen occurrence is the first one, deleting it and all later
                        // ones removes the whole series; otherwise the rule is cut back at
                        // instanceStart.
                        if (event.getDtStart().longValue() == instanceStart)
                        {
                            EventOperator.instance().delete(eventId);
                        }
                        else
                        {
                            // 更新事件及exdate
                            EventRecurrencOperator.updateRecurrenceUntil(
                                    instanceStart, event,
                                    CalendarUtils.ACTION_DELETE_REPEAT_FOLLOWING);
                        }
                    }
                    break;
                case CalendarUtils.ALL_EVENTS:
                    // 定期事件，全部删除
                    EventOperator.instance().delete(eventId);
                    break;
            }
        }
        catch (SQLException e)
        {
            // On a database error the change may not have been written, so -1 is returned, as
            // after a cancel.
            e.printStackTrace();
            return -1;
        }
        return action;
    }
    
    /**
     * 按指定范围删除事件
     * 
     * @param actionMode
     *            删除范围
     * @return 传入的删除范围; -1 on a database error
     */
    public static int actionDelWithMode(int eventId, long instanceStart,
            long instanceEnd, int actionMode)
    {
        // Like actionDel, but the scope comes from actionMode and no dialog is shown, so no shell
        // is needed; a mode that matches no case changes nothing and is still returned.
        try
        {
            EventStruct event = (EventStruct) EventOperator.instance().load(
                    eventId);
            if (event == null)
            {
                return actionMode;
            }

            // A non-recurring event is deleted as in actionDel. Callers get back the mode they
            // passed in.
            if (event.getRrules() == null)
            {
                deleteSingle(eventId, event);
                return actionMode;
            }

            switch (actionMode)
            {
                case CalendarUtils.CURRENT_EVENT:
                    EventStruct eventStruct = new EventStruct();
                    eventStruct.setTitle(event.getTitle());
                    eventStruct.setDtStart(instanceStart);
                    eventStruct.setDtEnd(instanceEnd);
                    eventStruct.setOriginalEventId(eventId);
                    eventStruct.setExceptionStartTime(instanceStart);
                    eventStruct.setStatus(2);
                    EventOperator.instance().add(eventStruct);
                    break;
                case CalendarUtils.THIS_AND_FUTURE_EVENTS:
                    if (event != null)
                    {
                        if (event.getDtStart().longValue() == instanceStart)
                        {
                            EventOperator.instance().delete(eventId);
                        }
                        else
                        {
                            // 更新事件及exdate
                            EventRecurrencOperator.updateRecurrenceUntil(
                                    instanceStart, event,
                                    CalendarUtils.ACTION_DELETE_REPEAT_FOLLOWING);
                        }
                    }
                    break;
                case CalendarUtils.ALL_EVENTS:
                    // 定期事件，全部删除
                    EventOperator.instance().delete(eventId);
                    break;
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return -1;
        }
        return actionMode;
    }

    /**
     * Deletes a non-recurring event. If it points to an original event, it is kept and marked
     * with status 2 instead, so that the occurrence stays cancelled.
     */
    private static void deleteSingle(int eventId, EventStruct event) throws SQLException
    {
        if (event.getOriginalEventId() != 0)
        {
            event.setStatus(2);
            EventOperator.instance().update(eventId, event);
        }
        else
        {
            EventOperator.instance().delete(eventId);
        }
    }

    /**
     * 弹出编辑事件框
     */
    public static int actionEdit(Shell shell, int eventId, int instanceId,
            long instanceStart, long instanceEnd)
    {
        // Stays 0 for a non-recurring event, and the edit dialog is then opened with 0 as its
        // scope.
        int eventAction = 0;
        try
        {
            EventStruct event = (EventStruct) EventOperator.instance().load(
                    eventId);
            // An event deleted since it was shown opens no dialog, as after a cancel.
            if (event == null)
            {
                return -1;
            }
            EventRecurrence[] rules = event.getRrules();
            // A null rule array and an empty one both count as non-recurring here, so no scope is
            // asked for either.
            if (rules != null && rules.length > 0)
            {
                // 定期事件，继续选择编辑范围
                eventAction = showEventAction(shell, 0);
            }
            // A cancelled scope dialog returns -1 before the edit dialog is built.
            if (eventAction == -1)
                return -1;
                
            CalendarDialog calendarDialog = CalendarDialog.editCalendar(shell,
                    eventId, instanceId, instanceStart, instanceEnd,
                    eventAction);
            
            // Returns the dialog's own result, which callers can compare with Window.OK.
            return calendarDialog.open();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 更新界面上的某几个事件
     * 
     * @return 更新成功
     */
    private boolean updateCalendar()
    {
        // A database error is printed and reported as false, the same result as a failed update.
        try
        {
            return EventOperator.instance().updateByTime(repaintStartTime,
                    repaintEndTime, repaintEventID);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 弹出修改编辑范围框
     * 
     * @param shell
     * @param mode
     *            事件类型
     * @return
     */
    private static int showEventAction(Shell shell, int mode)
    {
        // The callers in this class pass mode 0 when editing and mode 1 when deleting.
        EventActionDialog eventActionDialog = new EventActionDialog(shell, mode);
        if (eventActionDialog.open() == Window.OK)
        {
            // The chosen scope is read only after OK; any other close returns -1, which every
            // caller in this class treats as a cancel.
            return eventActionDialog.getEventAction();
        }
        return -1;
    }

    private void updateToolBarStatus()
    {

    }

    /**
     * Applies a move or resize of the occurrence instanceId, giving it the new start and end.
     */
    private void updateEventData(long toUpdateStartTime, long toUpdateEndTime)
    {
        // eventId and instanceStart are overwritten from the stored instance, so only instanceId
        // has to be set before this call.
        mInstanceStruct = mInstance.loadInstanceById(instanceId);
        eventId = (int) mInstanceStruct.getEventId();
        instanceStart = mInstanceStruct.getBegin();
        try
        {
        		int eventAction = 0;
            EventStruct originalEvent = (EventStruct) EventOperator.instance().load(
                    eventId);
            // A struct holding only the new start and end is passed to copyEvent together with the
            // stored event; the result is what the helper saves.
            EventStruct currentEvent = new EventStruct();
            currentEvent.setDtStart(toUpdateStartTime);
            currentEvent.setDtEnd(toUpdateEndTime);
            EventStruct eventToUpdate = EventOperator.copyEvent(originalEvent,
                    currentEvent);
            
            EventRecurrence[] rules = originalEvent.getRrules();
            if (rules != null && rules.length > 0)
            {
                // 定期事件，继续选择编辑范围
                eventAction = showEventAction(mDayPanel.getShell(), 0);
            }
            // For a non-recurring event eventAction stays 0 and the update runs at once; a
            // cancelled scope dialog skips the update.
            if (eventAction != -1)
            {
                RecurrenceOperatorHelp inHelp = new RecurrenceOperatorHelp(
                        originalEvent, eventToUpdate, eventAction, instanceStart);
                inHelp.updateEvent();// 更新事件
            }
        }
        catch (SQLException e)
        {
            // The error is only printed; this method does not refresh the view.
            e.printStackTrace();
        }
    }
}
