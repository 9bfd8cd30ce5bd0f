/*
 * Hosts the calendar screen: a toolbar of calendar actions on top, a strip of view and navigation
 * buttons below it, and one active calendar view filling the rest. View buttons and the
 * previous/today/next buttons report an ACTION_ code through ViewSwitchPanelListener. That code
 * either rebuilds the view in createView or moves mCurrentDate and asks the view to refresh, and
 * the views report back through IViewEventsListener. mCurrentDate, normally held at midnight, is
 * the shared anchor every view is built or refreshed with, and the header label shows it. Toolbar
 * codes start sync, delete, edit or new-event dialogs, and deletion runs on a worker thread that
 * hands each UI call back to the display thread.
 */
package oms.ods.ui.calendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import oms.ods.GlobalSettings;
import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.syncml.SyncEndResult;
import oms.ods.ui.ISourceToolBarListener;
import oms.ods.ui.ISyncOperatorListener;
import oms.ods.ui.ODSButton;
import oms.ods.ui.ODSButtonFactory;
import oms.ods.ui.OperationProgress;
import oms.ods.ui.SyncLogDialog;
import oms.ods.ui.SyncLogsData;
import oms.ods.ui.SyncOperationUI;
import oms.ods.ui.calendar.views.DayView;
import oms.ods.ui.calendar.views.EventShow;
import oms.ods.ui.calendar.views.ICalendarViewOperation;
import oms.ods.ui.calendar.views.IEvent;
import oms.ods.ui.calendar.views.IViewEventsListener;
import oms.ods.ui.calendar.views.MonthView;
import oms.ods.ui.calendar.views.Utils;
import oms.ods.ui.calendar.views.WeekView;
import oms.ods.ui.layout.MainFrameLayout;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class CalendarPanel extends Composite
{
    /**
     * View types (1 to 4) and navigation actions (5 to 7) share one int space, because both travel
     * through ViewSwitchPanelListener.action. The value 0 equals the default of mCurrentViewType
     * before any view exists.
     */
    final static int ACTION_DAY_NONE = 0;

    final static int ACTION_DAY_VIEW = 1;

    final static int ACTION_MONTH_VIEW = 2;

    final static int ACTION_WEEK_VIEW = 3;

    final static int ACTION_AGENDA_VIEW = 4;

    /**
     * Navigation codes never reach createView. The listener routes them to previous(), next() and
     * today(), which keep the current view type.
     */
    final static int ACTION_PREVIOUS = 5;

    final static int ACTION_NEXT = 6;

    final static int ACTION_TODAY = 7;

    private AllDayPanel allDayPanel;

    /**
     * Used only when building the list view, which receives it in its constructor.
     */
    private MainFrameLayout mLayout;

    private EventTypeStruct mEventTypeStruct;

    /**
     * Holds one of the ACTION_*_VIEW codes once the constructor has run. getStepDays and
     * getPreviousStepDays branch on it, and createView compares against it to skip rebuilding the
     * same view.
     */
    private int mCurrentViewType;

    /**
     * Top toolbar. Its items are switched on and off by index in updateSelectCalPanel, and it
     * reports clicks to sourceToolBarListener with the same numbering.
     */
    private SelectCalPanel mSelectCalPanel;

    /**
     * The single view currently shown. createView releases and replaces it, and most methods here
     * read selection from it or refresh it, so it must be non-null after construction.
     */
    private ICalendarViewOperation mCalendarView;

    ViewSwitchPanel switchPanel;

    /**
     * One loader instance is handed to every view createView builds, so it outlives view switches.
     */
    EventsLoader eventLoader;

    /**
     * Anchor date for all views. The constructor, today() and changeView truncate it to midnight,
     * while next() and previous() move it by whole days with Calendar.add.
     */
    Calendar mCurrentDate;

    /**
     * Assigned from inside ViewSwitchPanel's constructor, so updateDateString cannot work before
     * switchPanel has been built.
     */
    private CLabel mYearLabel;

    public CalendarPanel(EventTypeStruct eventTypeStruct, Composite parent,
            int style, MainFrameLayout layout)
    {
        super(parent, style);
        this.mEventTypeStruct = eventTypeStruct;

        mCurrentDate = Calendar.getInstance();
        // Truncating to midnight makes the first view and later day steps start from the beginning
        // of today rather than the current clock time.
        clearCalendar(mCurrentDate);

        mLayout = layout;
        setLayout(new FormLayout());

        // The listener fields used here and at the switch panel are field initializers, which Java
        // runs right after super(), so they are already non-null at this point.
        mSelectCalPanel = new SelectCalPanel(this, SWT.NONE);
        mSelectCalPanel.setListener(sourceToolBarListener);
        FormData data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.top = new FormAttachment(0, 2);
        data.height = 40;
        mSelectCalPanel.setLayoutData(data);

        // Attached to the bottom of the toolbar, and each view built later attaches to the bottom
        // of this panel, giving the vertical stack toolbar, switch strip, view.
        switchPanel = new ViewSwitchPanel(this, SWT.NONE);
        data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.top = new FormAttachment(mSelectCalPanel, 0);
        data.height = 40;
        switchPanel.setLayoutData(data);
        // Assigned after the panel's constructor has finished, so no listener call can happen
        // during construction.
        switchPanel.listener = mViewSwitchListener;

        eventLoader = new EventsLoader();
        // mCurrentViewType is still 0 here, so createView does not skip and the day view becomes
        // the first view. It needs switchPanel and eventLoader to exist already.
        createView(ACTION_DAY_VIEW);

        // Must follow createView, because it reads the selection from mCalendarView.
        updateSelectCalPanel();
    }

    /**
     * Inner class, so it reads and writes CalendarPanel's fields directly, including creating
     * mYearLabel and reading mCurrentDate when it first fills the label.
     */
    class ViewSwitchPanel extends Composite
    {
        ViewSwitchPanelListener listener;

        ODSButton[] buttons;

        /**
         * buttonsTitle, buttonsTips and actions are parallel arrays indexed like buttons. Index 1
         * is the week button, for example, and maps to ACTION_WEEK_VIEW even though that constant
         * is 3.
         */
        String[] buttonsTitle = { LanguageManager.CalendarPanel_DAY,
                LanguageManager.CalendarPanel_WEEK,
                LanguageManager.CalendarPanel_MONTH,
                LanguageManager.CalendarPanel_LIST, };

        String[] buttonsTips = {
                LanguageManager.CalendarPanel_SWITCH_TO_DAY_VIEW,
                LanguageManager.CalendarPanel_SWITCH_TO_WEEK_VIEW,
                LanguageManager.CalendarPanel_SWITCH_TO_MONTH_VIEW,
                LanguageManager.CalendarPanel_SWITCH_TO_LIST_VIEW };

        int[] actions = { ACTION_DAY_VIEW, ACTION_WEEK_VIEW,
                ACTION_MONTH_VIEW, ACTION_AGENDA_VIEW };

        private ODSButton buttonNext;

        private ODSButton buttonPrevious;

        private ODSButton buttonToday;

        /**
         * Loop bound for the view buttons. It must not exceed the length of the three parallel
         * arrays.
         */
        private static final int NUMBERS = 4;

        public ViewSwitchPanel(Composite parent, int style)
        {
            super(parent, style);

            FormLayout formLayout = new FormLayout();
            setLayout(formLayout);

            setBackgroundImage(Res.image("middle_panel_bg.png"));

            buttons = new ODSButton[NUMBERS];
            for (int i = 0; i < NUMBERS; i++)
            {
                buttons[i] = ODSButtonFactory.createActionButton(this, SWT.NONE,
                        null, null);
                buttons[i].setText(buttonsTitle[i]);
                buttons[i].setToolTipText(buttonsTips[i]);
                // selectionListener is declared further down but is a field initializer, so it is
                // already set when the constructor body runs.
                buttons[i].addSelectionListener(selectionListener);

                FormData data = new FormData();
                // Each view button's left edge attaches to the previous button, so the four
                // 99-pixel buttons sit side by side from the left edge.
                data.left = i == 0 ? (new FormAttachment(0, 0))
                        : (new FormAttachment(buttons[i - 1], 0));
                data.top = new FormAttachment(0, 0);
                data.bottom = new FormAttachment(100, 0);
                data.width = 99;
                buttons[i].setLayoutData(data);
            }

            // Matches the constructor's first view, the day view, which setViewType would also
            // check.
            buttons[0].updateChecked(true);

            Res.image("button_background_default_min.png");
            // The same 30-pixel background image is shared by the next and previous buttons.
            Image size30 = Res.image("button_background_default_30.png");

            // The right-hand group is laid out from the right edge inward: next at the edge, today
            // attached to next's left side, previous attached to today's.
            buttonNext = ODSButtonFactory.createActionButton(this, SWT.NONE,
                    null, null);
            FormData data = new FormData();
            data.right = new FormAttachment(100, 0);
            data.top = new FormAttachment(0, 0);
            data.bottom = new FormAttachment(100, 0);
            data.width = 30;
            buttonNext.setLayoutData(data);
            buttonNext.setDefaultBackgroundImage(size30);
            buttonNext.setIcon(Res.image("icon_calendar_next.png"));

            buttonToday = ODSButtonFactory.createActionButton(this, SWT.NONE,
                    null, LanguageManager.CALENDAR_TODAY);
            data = new FormData();
            data.top = new FormAttachment(0, 0);
            data.bottom = new FormAttachment(100, 0);
            data.right = new FormAttachment(buttonNext, 1);
            buttonToday.setToolTipText(LanguageManager.CALENDAR_BUTTON_TODAY_TOOLTIP);
            buttonToday.setLayoutData(data);

            buttonPrevious = ODSButtonFactory.createActionButton(this, SWT.NONE,
                    null, null);
            data = new FormData();
            data.right = new FormAttachment(buttonToday, 0);
            data.top = new FormAttachment(0, 0);
            data.bottom = new FormAttachment(100, 0);
            data.width = 30;
            buttonPrevious.setLayoutData(data);
            buttonPrevious.setDefaultBackgroundImage(size30);
            buttonPrevious.setIcon(Res.image("icon_calendar_pre.png"));

            // Current date label
            mYearLabel = new CLabel(this, SWT.NONE);
            mYearLabel.setAlignment(SWT.CENTER);
            mYearLabel.setForeground(Display.getCurrent().getSystemColor(
                    SWT.COLOR_WHITE));
            // SWT fonts are operating-system resources that are not freed with the widget, so the
            // dispose listener releases this font together with the label.
            final Font font = new Font(Display.getCurrent(), "", 10, SWT.NONE);
            mYearLabel.setFont(font);
            mYearLabel.addDisposeListener(new DisposeListener()
            {
                public void widgetDisposed(DisposeEvent e)
                {
                    font.dispose();
                }
            });
            // The label stretches between the last view button and the previous button, taking
            // whatever width remains.
            data = new FormData();
            data.left = new FormAttachment(buttons[3], 0);
            data.top = new FormAttachment(0, 0);
            data.bottom = new FormAttachment(100, 0);
            data.right = new FormAttachment(buttonPrevious, 0);
            mYearLabel.setLayoutData(data);

            mYearLabel.setBackgroundImage(Res.image("middle_panel_bg.png"));
            // mCurrentViewType is still 0 at this point, which updateDateString does not
            // distinguish from any other type.
            updateDateString(mCurrentDate.getTimeInMillis(), mCurrentViewType);

            buttonNext.addSelectionListener(pageListener);
            buttonPrevious.addSelectionListener(pageListener);
            buttonToday.addSelectionListener(pageListener);
        }

        /**
         * Maps the three navigation buttons to ACTION_TODAY, ACTION_PREVIOUS and ACTION_NEXT. A
         * widget that matches none of them is ignored.
         */
        SelectionListener pageListener = new SelectionListener()
        {
            void handleClick(Widget widget)
            {
                if (buttonToday == widget)
                {
                    listener.action(ACTION_TODAY);
                }
                else if (buttonPrevious == widget)
                {
                    listener.action(ACTION_PREVIOUS);
                }
                else if (buttonNext == widget)
                {
                    listener.action(ACTION_NEXT);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                handleClick(e.widget);
            }

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                handleClick(e.widget);
            }
        };

        /**
         * Calls the listener for the clicked view button and then sets the check state of all four
         * buttons, so exactly one matching button ends up checked.
         */
        SelectionListener selectionListener = new SelectionListener()
        {

            void handleClick(Widget widget)
            {
                for (int i = 0; i < buttons.length; i++)
                {
                    if (buttons[i] == widget)
                    {
                        // The listener call reaches createView, which already updates the checks
                        // through setSelection. The explicit updates in this loop give the same
                        // result.
                        listener.action(actions[i]);
                        buttons[i].updateChecked(true);
                    }
                    else
                    {
                        buttons[i].updateChecked(false);
                    }
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                handleClick(e.widget);
            }

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                handleClick(e.widget);
            }
        };

        /**
         * Checks the button whose action equals type and unchecks the rest. A navigation code or 0
         * leaves all four unchecked.
         */
        public void setSelection(int type)
        {
            for (int i = 0; i < actions.length; i++)
            {
                buttons[i].updateChecked(actions[i] == type);
            }

        }
    }

    /**
     * Single callback from the switch strip carrying one of the ACTION_ codes.
     */
    interface ViewSwitchPanelListener
    {
        void action(int action);
    }

    /**
     * Dispatches switch-strip codes to view creation or date navigation. Unknown codes do nothing.
     */
    private ViewSwitchPanelListener mViewSwitchListener = new ViewSwitchPanelListener()
    {

        @Override
        public void action(int action)
        {
            switch (action)
            {
            case ACTION_DAY_VIEW:
            case ACTION_WEEK_VIEW:
            case ACTION_MONTH_VIEW:
            case ACTION_AGENDA_VIEW:
                createView(action);
                break;
            case ACTION_NEXT:
                next();
                break;
            case ACTION_PREVIOUS:
                previous();
                break;
            case ACTION_TODAY:
                today();
                break;
            default:
                break;
            }
            // Runs after every code because a new or refreshed view may have a different
            // selection, which decides whether edit and delete stay enabled.
            updateSelectCalPanel();
        }
    };

    /**
     * Keeps the stored type and the checked button in step. createView calls it before building
     * the new view.
     */
    void setViewType(int type)
    {
        mCurrentViewType = type;
        switchPanel.setSelection(type);
    }

    /**
     * change the view type.
     * 
     * @param type
     *            Available type: ACTION_DAY_VIEW, ACTION_MONTH_VIEW,
     *            ACTION_WEEK_VIEW, ACTION_AGENDA_VIEW
     */
    void createView(int type)
    {
        // The constructor's first call always passes, because the field starts at ACTION_DAY_NONE.
        // Reselecting the shown view keeps it and its selection.
        if (mCurrentViewType == type)
        {
            // already showing this view.
            return;
        }

        setViewType(type);

        // The old view is released before the new one is created, so only one view occupies the
        // area below the switch strip.
        if (mCalendarView != null)
        {
            mCalendarView.release();
            mCalendarView = null;
        }

        FormData data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        // The view attaches one pixel above the switch strip's bottom edge, overlapping it by a
        // pixel.
        data.top = new FormAttachment(switchPanel, -1);
        data.bottom = new FormAttachment(100, 0);

        // The new view opens on the current anchor date, so switching between views keeps the same
        // date.
        long date = mCurrentDate.getTimeInMillis();

        switch (type)
        {
        case ACTION_DAY_VIEW:
        {
            DayView dayView = new DayView(date, eventLoader, this, SWT.NONE);
            dayView.setLayoutData(data);
            mCalendarView = dayView;
        }
            break;
        case ACTION_MONTH_VIEW:
        {
            MonthView monthView = new MonthView(date, eventLoader, this,
                    SWT.NONE);
            monthView.setLayoutData(data);
            mCalendarView = monthView;
        }
            break;
        case ACTION_WEEK_VIEW:
        {
            WeekView weekView = new WeekView(date, eventLoader, this, SWT.NONE);
            weekView.setLayoutData(data);
            mCalendarView = weekView;
        }
            break;
        case ACTION_AGENDA_VIEW:
        {
            CalendarListPanel agendaView = new CalendarListPanel(date,
                    eventLoader, this, SWT.NONE, mLayout);
            agendaView.setLayoutData(data);
            mCalendarView = agendaView;
        }
            break;
        default:
            break;
        }

        // The new view reports selection changes, double-clicks and date/view jumps back through
        // mViewEventsListener.
        mCalendarView.setListener(mViewEventsListener);
        // Needed so the FormLayout positions the newly created child.
        layout();
    }

    /**
     * Callbacks from the active view: selection changes update the toolbar, double-clicks open the
     * editor, and changeView jumps to a date and possibly another view.
     */
    IViewEventsListener mViewEventsListener = new IViewEventsListener()
    {
        @Override
        public void selection()
        {
            updateSelectCalPanel();
        }

        @Override
        public void doubleClicked(EventShow event)
        {
            edit(event);
        }

        @Override
        public void changeView(long date, int type)
        {
            // The incoming time is truncated to midnight so later day steps stay aligned to day
            // starts.
            mCurrentDate.setTimeInMillis(date);
            clearCalendar(mCurrentDate);

            switch (type)
            {
            // Any other code moves the date but keeps the current view.
            case ACTION_DAY_VIEW:
                createView(ACTION_DAY_VIEW);
                break;
            case ACTION_MONTH_VIEW:
                createView(ACTION_MONTH_VIEW);
                break;
            case ACTION_WEEK_VIEW:
                createView(ACTION_WEEK_VIEW);
                break;
            default:
                break;
            }
            // createView keeps a view of the same type as it is, so the view is moved to the date
            // here, and the label follows.
            mCalendarView.refresh(mCurrentDate.getTimeInMillis());
            updateDateString(mCurrentDate.getTimeInMillis(), mCurrentViewType);
        }
    };

    /**
     * Enables toolbar items from the selection count. With no selection, edit and delete are both
     * off. With exactly one, both are on. With two or more, only delete is on, because edit works
     * on a single event. A null list counts as empty.
     */
    private void updateSelectCalPanel()
    {
        List<IEvent> events = mCalendarView.getSelection();
        if (events == null || events.size() == 0)
        {
            // 3: edit, 2: delete
            mSelectCalPanel.disable(3);
            mSelectCalPanel.disable(2);
        }
        else
        {
            if (events.size() == 1)
            {
                mSelectCalPanel.enable(3);
                mSelectCalPanel.enable(2);

            }
            else if (events.size() > 1)
            {
                mSelectCalPanel.disable(3);
                mSelectCalPanel.enable(2);
            }
        }
    }

    /**
     * Opens the new-event dialog prefilled with the view's selected time range, or a default
     * range, and refreshes the view only when the dialog returns OK.
     */
    private void createCalendar()
    {

        // Either value may be null when the view has no range selected, and a missing value
        // discards both.
        Long startTime = mCalendarView.getSelectedStart();
        Long endTime = mCalendarView.getSelectedEnd();
        // With no selected range, the new event starts at the current date plus
        // CalendarUtils.getCurrentTimeValue() and lasts one hour.
        if (startTime == null || endTime == null)
        {
            startTime = mCurrentDate.getTimeInMillis()
                    + CalendarUtils.getCurrentTimeValue();
            endTime = startTime + CalendarUtils.HOUR_MILLIS;
        }


        // The dialog is modal in effect here, since open() returns its result before the refresh
        // runs.
        CalendarDialog calendarDialog = CalendarDialog.createCalendar(
                getShell(), startTime, endTime, true);
        if (calendarDialog.open() == Dialog.OK)
        {
            mCalendarView.refresh(mCurrentDate.getTimeInMillis());
            updateDateString(mCurrentDate.getTimeInMillis(), mCurrentViewType);
        }
    }

    /**
     * Edits the first selected event. The toolbar enables this action only for a single selection,
     * but with more selected the first one is used.
     */
    private void edit()
    {
        List<IEvent> events = mCalendarView.getSelection();
        if (events != null && events.size() > 0)
        {
            // The cast requires the active view's selection to hold MyEvent objects. The event's
            // own start and end are passed along with its instance id.
            MyEvent event = (MyEvent) events.get(0);

            int result = CalendarViewer
                    .actionEdit(getShell(), event.getEventId(), event.event
                            .getInstanceId(), event.start, event.end);
            if (result == Dialog.OK)
            {
                mCalendarView.refresh(mCurrentDate.getTimeInMillis());
                updateDateString(mCurrentDate.getTimeInMillis(),
                        mCurrentViewType);
            }
        }
    }

    /**
     * Double-click path. A null EventShow does nothing, and otherwise it edits the same way as
     * edit() and refreshes on OK.
     */
    private void edit(EventShow show)
    {
        if (show != null)
        {
            MyEvent event = (MyEvent) show.getEvent();

            int result = CalendarViewer
                    .actionEdit(getShell(), event.getEventId(), event.event
                            .getInstanceId(), event.start, event.end);
            if (result == Dialog.OK)
            {
                mCalendarView.refresh(mCurrentDate.getTimeInMillis());
                updateDateString(mCurrentDate.getTimeInMillis(),
                        mCurrentViewType);
            }
        }
    }

    /**
     * Asks for confirmation in a small custom dialog with localized yes/no buttons, then deletes
     * every selected event on a worker thread while a progress window is shown.
     */
    private void delete()
    {
        final List<IEvent> events = mCalendarView.getSelection();
        if (events != null && events.size() > 0)
        {
            Dialog dialog = new Dialog(getShell())
            {

                @Override
                protected void createButtonsForButtonBar(Composite parent)
                {
                    createButton(parent, IDialogConstants.OK_ID,
                            LanguageManager.CALENDAR_DELETE_YES, true);
                    createButton(parent, IDialogConstants.CANCEL_ID,
                            LanguageManager.CALENDAR_DELETE_NO, false);
                }

                @Override
                protected void configureShell(Shell shell)
                {
                    super.configureShell(shell);
                    shell
                            .setText(LanguageManager.CALENDAR_DELETE_CONFIRM);
                }

                @Override
                protected Control createDialogArea(Composite parent)
                {

                    Composite container = (Composite) super
                            .createDialogArea(parent);
                    container.setLayout(new GridLayout(1, false));

                    Label label = new Label(container, SWT.NONE);
                    label.setText(LanguageManager.CALENDAR_DELETE_CONFIRM_TEXT);
                    return container;
                }
            };
            // The OK button is created with IDialogConstants.OK_ID, so its id is what open()
            // returns when it is pressed.
            if (dialog.open() == IDialogConstants.OK_ID)
            {
                // select yes.
                OperationProgress op = new OperationProgress(
                        LanguageManager.DELETE_OP);
                // The progress window is built on the UI thread before the worker starts, so
                // doDelete only updates an existing window.
                op.createWidgets(getShell());

                // The worker keeps the UI responsive while deletions run. The events list is
                // captured once and not re-read from the view.
                new Thread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        doDelete(events, op);
                    }
                }).start();
            }
        }
    }

    /**
     * Runs on the worker thread. Progress starts at 0 of n and advances by one per event. With 3
     * events the messages read 1/3, 2/3 and 3/3.
     */
    void doDelete(final List<IEvent> events, OperationProgress op)
    {
        int n = events.size();
        op.setMaxProgressBar(n);
        op.worked(0);

        int action = 0;
        int i = 1;
        for (IEvent event : events)
        {
            // Cancel is checked before each event, so events deleted before the cancel stay
            // deleted and the rest are skipped.
            if (op.isCancel())
            {
                break;
            }

            final MyEvent e = (MyEvent) event;

            if (action == 0)
            {
                // syncExec runs the deletion on the UI thread, which its shell argument needs, and
                // blocks the worker until it finishes, so deletions happen one at a time in list
                // order.
                getDisplay().syncExec(new Runnable()
                {
                    public void run()
                    {
                        CalendarViewer.actionDel(e.getEventId(), e.start,
                                e.end, getShell());
                    }
                });
            }
            else
            {
                if (action == -1)
                {
                    break;
                }
                final int ret = action;
                getDisplay().syncExec(new Runnable()
                {
                    public void run()
                    {
                        CalendarViewer.actionDelWithMode(e.getEventId(),
                                e.start, e.end, ret);
                    }
                });
            }
            op.sendSyncMsg(LanguageManager.DELETE_OP + " " + i + "/" + n);
            op.worked(i);
            i++;
        }
        // Reached both after the last event and after a cancel.
        op.opEnd();

        // asyncExec moves the refresh back to the UI thread, since view widgets and the label may
        // not be touched from this worker thread.
        getDisplay().asyncExec(new Runnable()
        {

            @Override
            public void run()
            {
                mCalendarView.refresh(mCurrentDate.getTimeInMillis());
                updateDateString(mCurrentDate.getTimeInMillis(),
                        mCurrentViewType);
            }
        });

    }

    /**
     * Jumps to today's midnight while keeping the current view type.
     */
    private void today()
    {
        mCurrentDate.setTimeInMillis(System.currentTimeMillis());
        clearCalendar(mCurrentDate);

        mCalendarView.refresh(mCurrentDate.getTimeInMillis());
        updateDateString(mCurrentDate.getTimeInMillis(), mCurrentViewType);
    }

    /**
     * 用于记录当前要步进的天数.
     */
    int getStepDays()
    {
        // Day view steps 1 day and week view steps 7. Month and list views step to the same day of
        // the next month, or to its last day when it is shorter: January 31 steps to February 28.
        int days = 0;
        switch (mCurrentViewType)
        {
        case ACTION_DAY_VIEW:
            days = 1;
            break;
        case ACTION_WEEK_VIEW:
            days = CalendarUtils.WEEK_DAYS;
            break;
        default:
            // For example, from January 15 the step is min(31, 31 - 15 + 28) = 31, landing on
            // February 15. From January 31 it is min(31, 0 + 28) = 28.
            int year = mCurrentDate.get(Calendar.YEAR);
            int month = mCurrentDate.get(Calendar.MONTH);

            days = Utils.getMonthDays(year, month);
            // Utils.getMonthDays carries month 12 into January of the next year.
            days = Math.min(days, days - mCurrentDate.get(Calendar.DAY_OF_MONTH)
                    + Utils.getMonthDays(year, month + 1));
            break;
        }

        return days;
    }

    /**
     * Stepping back in month and list views goes to the same day of the previous month, or to its
     * last day when it is shorter. Going back from March 15 subtracts the day count of February,
     * from March 31 the 31 days to February 28.
     */
    int getPreviousStepDays()
    {
        // Day and week views step back by the same amounts as getStepDays.
        int days = 0;
        switch (mCurrentViewType)
        {
        case ACTION_DAY_VIEW:
            days = 1;
            break;
        case ACTION_WEEK_VIEW:
            days = CalendarUtils.WEEK_DAYS;
            break;
        default:
            int year = mCurrentDate.get(Calendar.YEAR);
            int month = mCurrentDate.get(Calendar.MONTH);

            // Calendar months count from 0, so January has no month before it in the same year and
            // wraps to December of the previous year.
            if (month > 0)
            {
                month--;
            }
            else
            {
                year--;
                month = Calendar.DECEMBER;
            }
            // From January 10 this gives max(10, 31) = 31, landing on December 10 of the previous
            // year.
            days = Math.max(mCurrentDate.get(Calendar.DAY_OF_MONTH),
                    Utils.getMonthDays(year, month));
            break;
        }
        return days;
    }

    /**
     * Moves the anchor back by one view step and refreshes the view and label in place, without
     * rebuilding the view.
     */
    private void previous()
    {
        // Calendar.add rolls over month and year boundaries, so stepping a week back from January
        // 3 lands on December 27 of the previous year.
        mCurrentDate.add(Calendar.DAY_OF_YEAR, -getPreviousStepDays());

        mCalendarView.refresh(mCurrentDate.getTimeInMillis());
        updateDateString(mCurrentDate.getTimeInMillis(), mCurrentViewType);

    }

    /**
     * Forward counterpart of previous(), using getStepDays. The time of day stays at the anchor's
     * truncated value.
     */
    private void next()
    {

        mCurrentDate.add(Calendar.DAY_OF_YEAR, getStepDays());

        mCalendarView.refresh(mCurrentDate.getTimeInMillis());
        updateDateString(mCurrentDate.getTimeInMillis(), mCurrentViewType);
    }

    /**
     * The codes here must match the item indexes enabled and disabled in updateSelectCalPanel,
     * where 3 is edit and 2 is delete.
     */
    private ISourceToolBarListener sourceToolBarListener = new ISourceToolBarListener()
    {

        @Override
        public void action(int action)
        {
            // 1: sync, 2: delete, 3: edit, 4: new event
            switch (action)
            {
            case 1:
                sync();
                break;
            case 2:
                delete();
                break;
            case 3:
                edit();
                break;
            case 4:
                createCalendar();
                break;

            default:
                break;
            }
        }
    };

    private void initTabView()
    {
    }

    /**
     * Returns null when the event type struct is marked as a list, so callers must check for null.
     */
    public org.eclipse.swt.widgets.List getAllDayList()
    {
        if (!mEventTypeStruct.isList)
        {
            return allDayPanel.getAllDayList();
        }
        else
        {
            return null;
        }
    }

    /**
     * Public entry point for starting the same sync that the toolbar's sync action starts.
     */
    public void syncDevice()
    {
        sync();
    }

    /**
     * Log collected for one sync run. sync() creates it and handleSyncLog clears it after showing
     * it.
     */
    private SyncLogsData mSyncLog;

    /**
     * sync this service
     */
    private void sync()
    {
        // Creates the log before starting the sync, because the completion callback fills it.
        mSyncLog = new SyncLogsData();
        SyncOperationUI operationUI = new SyncOperationUI(7);
        operationUI.sync(getShell(), new String[] { "./event" },
                new ISyncOperatorListener()
                {

                    @Override
                    public void syncEnd(final boolean abort,
                            final int selectedType, final List<SyncEndResult> results)
                    {
                        // The callback's work is queued onto the UI thread with asyncExec, because
                        // it refreshes widgets and opens a dialog, whichever thread delivers
                        // syncEnd.
                        getDisplay().asyncExec(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                mCalendarView.refresh(mCurrentDate.getTimeInMillis());

                                // The abort flag is only ever set to true here, never cleared, on
                                // the log created for this run.
                                if (abort)
                                {
                                    mSyncLog.abort = abort;
                                }

                                // Only the first result's log id goes into the log, labeled as the
                                // calendar. With no results the dialog opens with no items.
                                if (results.size() > 0)
                                {
                                    SyncLogsData.Item item = new SyncLogsData.Item();
                                    item.name = LanguageManager.CALENDAR;
                                    item.logId = results.get(0).logId;
                                    item.selectedType = selectedType;

                                    mSyncLog.items.add(item);
                                }

                                handleSyncLog();
                            }
                        });
                    }
                });
    }

    /**
     * Shows the collected log and then drops it, so the next sync starts from a new SyncLogsData.
     */
    private void handleSyncLog()
    {
        SyncLogDialog dialog = new SyncLogDialog(getShell(), mSyncLog);
        dialog.open();
        mSyncLog = null;
    }

    /**
     * Truncates to the start of the same local day: 14:37:12.500 becomes 00:00:00.000 on the same
     * date.
     */
    private void clearCalendar(Calendar cal)
    {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Formats the given time into the header label. It needs mYearLabel, so it cannot run before
     * ViewSwitchPanel's constructor has created the label.
     */
    public void updateDateString(long time, int viewType)
    {
        // When this GlobalSettings check returns true, the label is never filled in.
        if (GlobalSettings.isDellVersion())
        {
            return;
        }

        // The switch has only a default branch, so every view type gets the same localized date
        // pattern, and a new formatter is built for each call.
        switch (viewType)
        {
        default:
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    LanguageManager.CalendarPanel_CALENDAR_DATE_FORMAT_DEFAULT);//$NON-NLS-1$
            mYearLabel.setText(dateFormat.format(new Date(time)));
            break;
        }
    }
}
