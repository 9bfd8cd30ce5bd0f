/*
 * Shows a JFace dialog that creates a calendar event or edits one occurrence, a series, or the
 * rest of a series. The static factories set the mode, window title and times. createDialogArea
 * builds the form, fills it through initData when editing, and then snapshots it in EditStatus. On
 * OK, buttonPressed calls handleOk when creating or when the snapshot differs. operatorCalendar
 * then reads the widgets into an EventStruct, derives times, duration, alarm and recurrence rules,
 * and either adds the event or hands it to RecurrenceOperatorHelp. mCurrentCalendar, mEventRecuOp
 * and originalRepeatPositon are shared by form building, the repeat combo and the save path, so
 * createDialogArea must run before any save.
 */
package oms.ods.ui.calendar;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.android.vdata.calendar.CalendarStruct.InstanceStruct;
import oms.android.vdata.calendar.Dur;
import oms.android.vdata.calendar.EventRecurrence;
import oms.ods.OdsLog;
import oms.ods.language.LanguageManager;
import oms.ods.protocol.TextUtils;
import oms.ods.syncml.datastore.calendar.EventOperator;
import oms.ods.syncml.datastore.calendar.EventRecurrencOperator;
import oms.ods.syncml.datastore.calendar.IRecurIterator;
import oms.ods.syncml.datastore.calendar.InstanceOperator;
import oms.ods.syncml.datastore.calendar.RecurIteratorFactory;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Build instances through createCalendar or editCalendar: the protected constructor leaves mode,
 * title and times unset, and configureShell, createDialogArea and initData all read them.
 */
public class CalendarDialog extends Dialog {

	// calendar state
	public final static int STATE_CREATE = 1;
	public final static int STATE_EDIT = 2;

	/**
	 * Holds STATE_CREATE or STATE_EDIT. It decides whether initData loads an event, whether an
	 * EditStatus snapshot is taken, and which METHOD_ value handleOk passes to operatorCalendar.
	 */
	private int mState;

	// the event Id
	private int mEventId;

	// an original event
	private EventStruct originalEvent;
	/**
	 * Set by the factories and applied to the shell in configureShell, so it must be assigned
	 * before the dialog opens.
	 */
	private String windowTitle;
	private Composite container;

	// command id
	private final static int RESET_ID = 22;

	// operator event
	public final static int METHOD_EDIT = 1;
	public final static int METHOD_CREATE = 2;

	private final static String TAG = "CalendarDialog";

	// calendar component
	private Text descriptionText;
	private Text titleText;
	private Text locationText;
	private Button buttonStartDay;
	private Button buttonStartTime;
	private Button buttonEndDay;
	private Button buttonEndTime;
	private Button btnAllDayEvent;
	private Combo comboReminder;
	private Combo comboRepeatType;

	/**
	 * Times in milliseconds that the dialog opens with; in edit mode they are the instance bounds.
	 * The buttons start from them and resetData returns to them, while operatorCalendar declares
	 * locals of the same names and never reads these.
	 */
	private long startTime;
	private long endTime;
	// an operator instance for operating repeat event.
	private EventRecurrencOperator mEventRecuOp;
	// the original repeat values
	private EventRecurrence[] originalRecurrenc;
	/**
	 * Combo index that the loaded event's rules map to. It stays 0, the no-repeat entry, when
	 * creating, so a save builds new rules only if the user picks another entry.
	 */
	private int originalRepeatPositon = 0;
	// instance Id and instance operator helper methods for operating event
	private int mInstanceId;
	/**
	 * Edit scope passed to editCalendar and left at 0 by createCalendar; it picks which widgets
	 * setComponentStatus disables and is handed to RecurrenceOperatorHelp on save.
	 */
	private int mEventAction = 0;
	/**
	 * Bounds of the edited occurrence as loaded by initData; mInstanceStart also tells
	 * RecurrenceOperatorHelp which occurrence the edit applies to.
	 */
	private long mInstanceStart;
	private long mInstanceEnd;
	// A Calendar class, using for return the repeat type.
	private Calendar mCurrentCalendar;

	// Check whether the edit information is changed
	private EditStatus editStatus;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	protected CalendarDialog(Shell parentShell) {
		super(parentShell);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets
	 * .Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(windowTitle);
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		container = (Composite) super.createDialogArea(parent);
		// Two columns pair each label with its widget; an empty Label fills the label column
		// wherever a row holds only a widget, as for the time buttons and the all-day check box.
		GridLayout gl_container = new GridLayout(2, false);
		gl_container.horizontalSpacing = 10;
		gl_container.marginTop = 15;
		gl_container.verticalSpacing = 15;
		gl_container.marginRight = 20;
		gl_container.marginLeft = 20;
		container.setLayout(gl_container);

		Label lblTitle = new Label(container, SWT.NONE);
		lblTitle.setText(LanguageManager.CALENDAR_TITLE);

		// set title
		titleText = new Text(container, SWT.BORDER);

		titleText.setTextLimit(EventOperator.TITLE_LIMIT);
		titleText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblStartTime = new Label(container, SWT.NONE);
		lblStartTime.setText(LanguageManager.CALENDAR_START_TIME);

		buttonStartDay = new Button(container, SWT.NONE);
		buttonStartDay.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
		buttonStartDay.addSelectionListener(new SelectionAdapter() {
			// On start day button selection, show start day.
			@Override
			public void widgetSelected(SelectionEvent e) {
				// show start calendar
				CalendarUtils.showDayCalendar(buttonStartDay, container,
						mCurrentCalendar, buttonEndDay, CalendarUtils.DATE_TIME_START);
			}
		});

		new Label(container, SWT.NONE);

		buttonStartTime = new Button(container, SWT.NONE);
		buttonStartTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
		buttonStartTime.addSelectionListener(new SelectionAdapter() {

			// On start time button selection, show start time.
			@Override
			public void widgetSelected(SelectionEvent e) {
				// show start time picker
				CalendarUtils.showSecondCalendar(buttonStartTime, container,
						CalendarUtils.DATE_TIME_START);
			}
		});

		// These texts come from the fields; in edit mode initData overwrites them with the loaded
		// instance times.
		buttonStartDay.setText(CalendarUtils
				.getDayTime(startTime, "yyyy-MM-dd"));
		buttonStartTime.setText(CalendarUtils.getDayTime(startTime, "HH:mm"));
		// end day
		Label lblEndTime = new Label(container, SWT.NONE);
		lblEndTime.setText(LanguageManager.CALENDAR_END_TIME);

		buttonEndDay = new Button(container, SWT.NONE);
		buttonEndDay.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));

		buttonEndDay.addSelectionListener(new SelectionAdapter() {
			// On end day button selection, show end day.
			@Override
			public void widgetSelected(SelectionEvent e) {
				// show end calendar
				CalendarUtils.showDayCalendar(buttonEndDay, container, null,
						null, CalendarUtils.DATE_TIME_END);
			}
		});

		new Label(container, SWT.NONE);
		buttonEndTime = new Button(container, SWT.NONE);
		buttonEndTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
		buttonEndDay.setText(CalendarUtils.getDayTime(endTime,
				"yyyy-MM-dd"));
		buttonEndTime.setText(CalendarUtils.getDayTime(endTime, "HH:mm"));

		buttonEndTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// show end time picker
				CalendarUtils.showSecondCalendar(buttonEndTime, container,
						CalendarUtils.DATE_TIME_END);
			}
		});

		new Label(container, SWT.NONE);

		// Toggling shows or hides the time buttons through setTimeButton. operatorCalendar and
		// setAllEventTime later test buttonStartTime's visibility, not this check box, to choose
		// timed or all-day parsing.
		btnAllDayEvent = new Button(container, SWT.CHECK);
		btnAllDayEvent.setText(LanguageManager.CalendarDialog_ALL_DAY_EVENT);
		btnAllDayEvent.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setTimeButton();
			}
		});

		Label lblReminder = new Label(container, SWT.NONE);
		lblReminder.setText(LanguageManager.CALENDAR_REMINDER);

		// Entry order must match CalendarUtils.reminderMinutes, which operatorCalendar indexes
		// with the selection index, and CalendarUtils.getReminderIndex, which maps a stored
		// reminder back to an entry.
		comboReminder = new Combo(container, SWT.READ_ONLY);
		comboReminder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		comboReminder.add(LanguageManager.CALENDAR_NO_REMINDER);
		comboReminder.add(LanguageManager.CALENDAR_5MIN);
		comboReminder.add(LanguageManager.CALENDAR_10MIN);
		comboReminder.add(LanguageManager.CALENDAR_15MIN);
		comboReminder.add(LanguageManager.CALENDAR_20MIN);
		comboReminder.add(LanguageManager.CALENDAR_25MIN);
		comboReminder.add(LanguageManager.CALENDAR_30MIN);
		comboReminder.add(LanguageManager.CALENDAR_45MIN);
		comboReminder.add(LanguageManager.CALENDAR_1H);
		comboReminder.add(LanguageManager.CALENDAR_2H);
		comboReminder.add(LanguageManager.CALENDAR_3H);
		comboReminder.add(LanguageManager.CALENDAR_12H);
		comboReminder.add(LanguageManager.CALENDAR_24H);
		comboReminder.add(LanguageManager.CALENDAR_2DAY);
		comboReminder.add(LanguageManager.CALENDAR_1WEEK);
		comboReminder.select(0);

		Label lblRepeatType = new Label(container, SWT.NONE);
		lblRepeatType.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 0, 1));
		lblRepeatType.setText(LanguageManager.CALENDAR_REPEAT_TYPE);
		comboRepeatType = new Combo(container, SWT.READ_ONLY);
		comboRepeatType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		comboRepeatType.addFocusListener(new FocusAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.swt.events.FocusAdapter#focusGained(org.eclipse.swt
			 * .events.FocusEvent)
			 */
			@Override
			public void focusGained(FocusEvent e) {
				// The rebuild clears the list and selects entry 0, so the customize entry that
				// initData appends and the chosen entry are put back.
				int position = comboRepeatType.getSelectionIndex();
				setRepeatTypeValue();
				if (originalRepeatPositon == CalendarUtils.REPEATS_CUSTOM) {
					comboRepeatType.add(LanguageManager.CALENDAR_CUSTOMIZE);
				}
				comboRepeatType.select(position);
			}
		});
		// mCurrentCalendar must be set before setRepeatTypeValue, which reads this time's weekday,
		// week-of-month, day and month to label the weekly, monthly and yearly entries.
		mCurrentCalendar = CalendarUtils.getCurrentCalendar(startTime);
		setRepeatTypeValue();

		Label lblLocation = new Label(container, SWT.NONE);
		lblLocation.setText(LanguageManager.CALENDAR_LOCATION);

		locationText = new Text(container, SWT.BORDER);

		locationText.setTextLimit(EventOperator.LOCATION_LIMIT);
		locationText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblDescription = new Label(container, SWT.NONE);
		lblDescription.setText(LanguageManager.CALENDAR_DESCRIPTION);

		descriptionText = new Text(container, SWT.BORDER | SWT.V_SCROLL
				| SWT.MULTI | SWT.WRAP);

		descriptionText.setTextLimit(EventOperator.DESCRIPTION_LIMIT);
		GridData desGridData = new GridData(GridData.FILL_BOTH);
		desGridData.heightHint = 60;
		descriptionText.setLayoutData(desGridData);

		// add a label for the bottom

		new Label(container, SWT.NONE);
		// initData runs after every widget exists because it writes into them, and EditStatus.init
		// runs after it so the snapshot holds the loaded values rather than the blank form.
		initData();

		// Only edit mode takes a snapshot; a null editStatus makes buttonPressed save on every OK.
		if (mState == STATE_EDIT) {

			editStatus = new EditStatus();
			editStatus.init();

		}
		return container;
	}// end creating content area

	// reStructure the repeat type values
	private void setRepeatTypeValue() {

		// removeAll lets the focus listener call this again without duplicating entries; the
		// custom entry is not added here, so callers append it themselves.
		comboRepeatType.removeAll();

		// The seven entries keep a fixed order because the selection index is what
		// operatorCalendar compares with originalRepeatPositon and passes to getRecurrenceRule, so
		// reordering them changes which rule is saved.
		comboRepeatType.add(LanguageManager.CALENDAR_NO_REPEAT);
		comboRepeatType.add(LanguageManager.CALENDAR_EVERY_DAY);
		comboRepeatType.add(LanguageManager.CALENDAR_EVERY_WORKDAY + "("
				+ LanguageManager.CALENDAR_MONDAY + "-"
				+ LanguageManager.CALENDAR_FRIDAY + ")");
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so one is subtracted for
		// a 0-based index: a Wednesday gives 4 and reads weekDay[3].
		comboRepeatType.add(LanguageManager.CALENDAR_EVERY_WEEK + "("
				+ CalendarUtils.weekDay[mCurrentCalendar.get(Calendar.DAY_OF_WEEK) - 1]
				+ ")");
		// DAY_OF_WEEK_IN_MONTH counts which occurrence of that weekday in the month the date is,
		// so a month's third Tuesday gives 3 and 3, reading dayOfWeekInMonth[2] and weekDay[2].
		comboRepeatType
				.add(LanguageManager.CALENDAR_EVERY_MONTH
						+ "("
						+ CalendarUtils.dayOfWeekInMonth[mCurrentCalendar
								.get(Calendar.DAY_OF_WEEK_IN_MONTH) - 1]
						+ " "
						+ CalendarUtils.weekDay[mCurrentCalendar
								.get(Calendar.DAY_OF_WEEK) - 1] + ")");
		comboRepeatType
				.add(LanguageManager.CALENDAR_EVERY_MONTH
						+ "("
						+ mCurrentCalendar.get(Calendar.DAY_OF_MONTH)
						+ ")");

		// Calendar.MONTH is already 0-based, so it indexes month directly, while DAY_OF_MONTH is
		// shown as the plain number.
		comboRepeatType
				.add(LanguageManager.CALENDAR_EVERY_YEAR
						+ "("
						+ CalendarUtils.month[mCurrentCalendar
								.get(Calendar.MONTH)]
						+ " "
						+ mCurrentCalendar.get(Calendar.DAY_OF_MONTH) + ")");

		comboRepeatType.select(0);
	}

	// set the time button, hide the start time button and end time button.
	private void setTimeButton() {
		if (btnAllDayEvent.getSelection()) {

			buttonStartTime.setVisible(false);
			buttonEndTime.setVisible(false);

			// In edit mode the end day text goes through getAlldayTime with the new check state.
			// When the box is checked this happens only if the two days differ; when it is
			// unchecked it always happens. When creating, the text is left as it is.
			if (this.mState == STATE_EDIT
					&& !buttonEndDay.getText().equals(buttonStartDay.getText())) {
				buttonEndDay.setText(CalendarUtils.getAlldayTime(buttonEndDay
						.getText(), btnAllDayEvent.getSelection()));

			}
		} else {
			buttonStartTime.setVisible(true);
			buttonEndTime.setVisible(true);
			if (mState == STATE_EDIT) {
				buttonEndDay.setText(CalendarUtils.getAlldayTime(buttonEndDay
						.getText(), btnAllDayEvent.getSelection()));

			}
		}

	}

	/**
	 * Used by the Reset button. It restores the values the dialog opened with, so in edit mode the
	 * title, location and description loaded by initData are cleared too, and the all-day box ends
	 * unchecked.
	 */
	private void resetData() {
		descriptionText.setText("");
		titleText.setText("");
		locationText.setText("");

		comboReminder.select(0);
		comboRepeatType.select(0);

		// The form goes back to the times the dialog opened with, as a timed event.
		btnAllDayEvent.setSelection(false);
		buttonStartTime.setVisible(true);
		buttonEndTime.setVisible(true);

		buttonStartDay.setText(CalendarUtils.getDayTime(startTime, "yyyy-MM-dd"));
		buttonStartTime.setText(CalendarUtils.getDayTime(startTime, "HH:mm"));

		buttonEndDay.setText(CalendarUtils.getDayTime(endTime, "yyyy-MM-dd"));
		buttonEndTime.setText(CalendarUtils.getDayTime(endTime, "HH:mm"));
	}

	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// RESET_ID is handled in buttonPressed; the base JFace buttonPressed acts only on OK and
		// Cancel, so Reset leaves the dialog open.
		createButton(parent, IDialogConstants.OK_ID,
				LanguageManager.CALENDAR_OK, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				LanguageManager.CALENDAR_CANCEL, false);
		createButton(parent, RESET_ID, LanguageManager.CALENDAR_RESET_ALL,
				false);
	}

	// Check the operator and call the operator method to return event.
	private boolean handleOk() {

		// when new event application will call this method
		// if the method is METHOD_CREATE
		switch (mState) {

		case STATE_CREATE: {

			return operatorCalendar(METHOD_CREATE);
		}

		// when user will edit an exist event, this method will be called
		// if the method is METHOD_EDIT
		case STATE_EDIT: {

			return operatorCalendar(METHOD_EDIT);

		}

		}
		// Any other mState counts as a failed save, which keeps the dialog open.
		return false;

	}

	// Operate repeat event and add an event.
	private boolean operatorCalendar(int method) {
		// The locals startTime and endTime below shadow the fields, so this method works only on
		// times read back from the buttons.
		EventStruct event = new EventStruct();

		String title = titleText.getText();
		long startTime = 0;
		long endTime = 0;
		// A visible start time button means a timed event: its times are parsed from "day time"
		// text and tagged with the default zone ID. Otherwise the days are parsed as UTC and
		// tagged "UTC".
		if (buttonStartTime.getVisible()) {
			startTime = getTime(buttonStartDay.getText() + " "
					+ buttonStartTime.getText());
			endTime = getTime(buttonEndDay.getText() + " "
					+ buttonEndTime.getText());
			// set time zone
			event.setTimezone(TimeZone.getDefault().getID());
		} else {
			startTime = CalendarUtils.parseAllDayToLongUtc(buttonStartDay
					.getText());
			endTime = CalendarUtils.parseAllDayToLongUtc(buttonEndDay.getText());
			// The all-day end moves one day later and becomes exclusive, so a one-day event whose
			// start and end buttons show the same day ends a day after its start instead of having
			// zero length.
			endTime = CalendarUtils.getNextDay(endTime, 1);
			// set time zone
			event.setTimezone("UTC");
		}

		// the end time must not be before the start time.
		if (startTime > endTime) {
			MessageDialogStruct messageDialogStruct = new MessageDialogStruct();
			messageDialogStruct.title = LanguageManager.CALENDAR_TIME_ERROR; // Time
			// error!
			messageDialogStruct.message = LanguageManager.CALENDAR_ERROR_END_TIME; // end
			// time
			// is
			// less
			// than
			// start
			// time.
			messageDialogStruct.imageName = "warning.png";
			CalendarShowMessageDialog.showMessageDialog(messageDialogStruct,
					container.getShell());
			return false;
		}
		// The recurrence operator gets the edited start so any rule built below is based on the
		// new day. mCurrentCalendar is reused to make the two Dates and is left holding the end
		// time.
		mEventRecuOp.setStartTime(startTime);
		mCurrentCalendar = CalendarUtils.getCurrentCalendar(startTime);
		Date start = mCurrentCalendar.getTime();
		mCurrentCalendar = CalendarUtils.getCurrentCalendar(endTime);
		Date end = mCurrentCalendar.getTime();
		Dur dur = new Dur(start, end);

		boolean isAllDay = btnAllDayEvent.getSelection();
		// A value of 0 clears the alarm flag and any other value sets it; the same minutes build
		// the reminder list.
		int minutes = CalendarUtils.reminderMinutes[comboReminder
				.getSelectionIndex()];

		if (minutes == 0) {
			event.setHasAlarm(false);
		} else {
			event.setHasAlarm(true);
		}

		String location = locationText.getText();
		String description = descriptionText.getText();
		event.setTitle(title);
		event.setDtStart(startTime);
		event.setDtEnd(endTime);
		event.setAllDay(isAllDay);
		event.setReminderList(EventOperator.getReminderList(minutes));
		int currentRepeatPositon = comboRepeatType.getSelectionIndex();
		EventRecurrence[] newRRules = null;

		// Set when the start is moved to fit a new rule, which stops setAllEventTime from
		// overwriting that start with the original event's days.
		boolean isRecurStartDateChanged = false;
		// Rules are rebuilt only when the repeat entry differs from the loaded one; otherwise the
		// loaded rules are reused unchanged, even if the start day was edited.
		if (originalRepeatPositon != currentRepeatPositon) {
			newRRules = mEventRecuOp.getRecurrenceRule(currentRepeatPositon);
			event.setRrules(newRRules);

			// Only edits that produce at least one new rule are checked; the iterator is built
			// from the original event start, the first new rule and the edited start.
			if (method == METHOD_EDIT && newRRules != null
					&& newRRules.length > 0) {
				IRecurIterator iterator = RecurIteratorFactory.getIterator(
						originalEvent.getDtStart(), newRRules[0], startTime);
				// move the start to the first legal occurrence of the new rule.
				if (!iterator.isStartTimeLegal()) {
					isRecurStartDateChanged = true;
					event.setDtStart(iterator.getNext());
					// The end keeps the edited length: a 10:00 to 11:00 event moved to the next
					// legal occurrence ends one hour after its new start.
					event.setDtEnd(event.getDtStart() + endTime - startTime);
				}
			}
		} else {
			event.setRrules(originalRecurrenc);
		}

		event.setLocation(location);
		event.setDescription(description);
		event.setDuration(dur.toString());

		RecurrenceOperatorHelp recurHelp;

		try {
			switch (method) {
			// edit an event
			case METHOD_EDIT: {
				// copy the original values to new event, for call the
				// RecurrenceOperatorHelp to process.
				copyOriginalValue(originalEvent, event);

				// For ALL_EVENTS edits the day buttons are disabled, so setAllEventTime keeps the
				// series' original days and applies only the edited clock times.
				if (mEventAction == CalendarUtils.ALL_EVENTS && !isRecurStartDateChanged) {
					setAllEventTime(event);
				}
				// RecurrenceOperatorHelp receives the original and edited events, the chosen scope
				// and the occurrence start, and updateEvent applies the change.
				recurHelp = new RecurrenceOperatorHelp(originalEvent, event,
						mEventAction, mInstanceStart);

				recurHelp.updateEvent();
				break;
			}
			// New an event
			case METHOD_CREATE: {
				EventOperator.instance().add(event);

				break;
			}
			}

			// Reached only when the store call returned without SQLException; that exception is
			// printed and the false result keeps the dialog open.
			return true;

		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	// Copy the original value to new events, for call the method of event
	// operator.
	private void copyOriginalValue(EventStruct original, EventStruct current) {
		// Copies the fields the form does not show, such as calendar, sync id, uid, exceptions and
		// recurrence dates. Title, times, all-day flag, reminders and rrules, which
		// operatorCalendar set from the form, are left alone.
		current.setCalendarId(original.getCalendarId());

		current.setCategories(original.getCategories());
		current.setExceptions(original.getExceptions());
		current.setExceptionStartTime(original.getExceptionStartTime());

		current.setExdates(original.getExdates());
		current.setExrules(original.getExrules());
		current.setMeetingStatus(original.getMeetingStatus());
		current.setOriginalEventId(original.getOriginalEventId());
		current.setRdates(original.getRdates());

		current.setSelfAttendeeStatus(original.getSelfAttendeeStatus());
		current.setStatus(original.getStatus());
		current.setSyncId(original.getSyncId());
		current.setTransparency(original.getTransparency());
		current.setUid(original.getUid());

		current.setVisibility(original.getVisibility());

	}

	/**
	 * Single-occurrence and this-and-future edits cannot change the repeat type, and whole-series
	 * edits cannot change the days, matching setAllEventTime, which keeps the original days; any
	 * other action value goes to handleExceptionEdit.
	 */
	private void setComponentStatus() {

		switch (mEventAction) {
		case CalendarUtils.CURRENT_EVENT: {
			comboRepeatType.setEnabled(false);
			break;
		}

		case CalendarUtils.THIS_AND_FUTURE_EVENTS: {
			comboRepeatType.setEnabled(false);

			break;
		}
		case CalendarUtils.ALL_EVENTS: {
			buttonStartDay.setEnabled(false);
			buttonEndDay.setEnabled(false);
			break;
		}

		default: {
			handleExceptionEdit();
			break;
		}
		}
	}

	/**
	 * Reached only for an action value outside the three scopes handled in setComponentStatus.
	 */
	private void handleExceptionEdit() {
		// 当用户编辑例外事件时，使其不能编辑重复类型。
		if (mState == STATE_EDIT
				&& originalEvent != null
				&& originalEvent.getOriginalEventId() > 0) {
			comboRepeatType.setEnabled(false);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#buttonPressed(int) called when the ok
	 * button or cancel button clicked. also we can do some check and validation
	 * operation here
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case IDialogConstants.OK_ID: {

			// In create mode editStatus is null, so every OK tries to save. In edit mode an
			// unchanged form skips handleOk and the dialog simply closes. A failed save returns
			// before super.buttonPressed, keeping the dialog open.
			if ((editStatus == null || editStatus.dataChanged())
					&& !handleOk()) {
				return;
			}

			break;
		}

		case RESET_ID: {
			resetData();
			break;
		}

		}
		// The base class closes the dialog for OK and Cancel and does nothing for RESET_ID.
		super.buttonPressed(buttonId);

	}

	// Initialise the date in the text box or combo boxes, for the edit event.
	private void initData() {
		// A new operator is made each time. Its start is the dialog start, then in edit mode the
		// instance start, so getRepeatPosition and later getRecurrenceRule work relative to the
		// edited occurrence.
		mEventRecuOp = new EventRecurrencOperator();

		mEventRecuOp.setStartTime(startTime);

		switch (mState) {
		case STATE_EDIT: {
			try {
				originalEvent = (EventStruct) EventOperator.instance().load(
						mEventId);

				InstanceOperator instance = new InstanceOperator();
				InstanceStruct instanceStruct = instance
						.loadInstanceById(mInstanceId);
				// With no instance found, the method returns after loading the event but before
				// filling the form, so the form keeps its defaults and mInstanceStart stays 0.
				if (instanceStruct == null) {
					return;
				}
				mInstanceStart = instanceStruct.getBegin();
				mInstanceEnd = instanceStruct.getEnd();
				if (originalEvent != null) {

					mEventRecuOp.setStartTime(mInstanceStart);
					String title = originalEvent.getTitle();
					int reminderValue = EventOperator
							.getReminderValue(originalEvent);
					// Kept for the focus listener, which re-appends the custom entry, and for the
					// save-time check that decides whether rules are rebuilt.
					originalRepeatPositon = mEventRecuOp
							.getRepeatPosition(originalEvent);
					originalRecurrenc = originalEvent.getRrules();

					String eventLocation = originalEvent.getLocation();
					String eventDescription = originalEvent.getDescription();

					titleText.setText(TextUtils.isEmpty(title) ? "" : title);

					buttonStartDay.setText(CalendarUtils.getDayTime(
							mInstanceStart, "yyyy-MM-dd"));
					buttonStartTime.setText(CalendarUtils.getDayTime(
							mInstanceStart, "HH:mm"));

					buttonEndDay.setText(CalendarUtils.getDayTime(mInstanceEnd,
							"yyyy-MM-dd"));
					buttonEndTime.setText(CalendarUtils.getDayTime(mInstanceEnd,
							"HH:mm"));

					btnAllDayEvent.setSelection(originalEvent.getAllDay());

					if (btnAllDayEvent.getSelection()) {
						buttonStartTime.setVisible(false);
						buttonEndTime.setVisible(false);
						// All-day times are whole days in UTC, so the days are read there.
						buttonStartDay.setText(CalendarUtils.getDayTime(CalendarUtils
								.UtcLongToLocalLong(mInstanceStart), "yyyy-MM-dd"));
						buttonEndDay.setText(CalendarUtils.getDayTime(CalendarUtils
								.UtcLongToLocalLong(mInstanceEnd), "yyyy-MM-dd"));
						// The end day then goes through getAlldayTime with the flag set, the same
						// call setTimeButton makes, so the text is in the form that toggling
						// expects.
						buttonEndDay.setText(CalendarUtils.getAlldayTime(
								buttonEndDay.getText(), btnAllDayEvent
										.getSelection()));
					}

					comboReminder.select(CalendarUtils
							.getReminderIndex(reminderValue));
					// A custom rule has no fixed entry, so CALENDAR_CUSTOMIZE is appended before
					// the loaded position is selected.
					if (originalRepeatPositon == CalendarUtils.REPEATS_CUSTOM) {
						comboRepeatType
								.add(LanguageManager.CALENDAR_CUSTOMIZE);
					}
					comboRepeatType.select(originalRepeatPositon);
					locationText.setText(TextUtils.isEmpty(eventLocation) ? ""
							: eventLocation);
					descriptionText
							.setText(TextUtils.isEmpty(eventDescription) ? ""
									: eventDescription);
					// deal with the edit button.
					setComponentStatus();

				}

			} catch (SQLException e) {
				// A load failure is printed, and the form keeps whatever was already filled.
				e.printStackTrace();
			}
		}
		}
	}

	/**
	 * create a new calendar
	 */
	public static CalendarDialog createCalendar(Shell shell, long startTime,
			long endTime, boolean isList) {
		// Only sets mode, title and bounds; no widget exists until the dialog opens and
		// createDialogArea runs.
		CalendarDialog dialog = new CalendarDialog(shell);
		dialog.mState = STATE_CREATE;
		dialog.windowTitle = LanguageManager.CALENDAR_WINDOW_TITLE_NEW;
		dialog.startTime = startTime;
		dialog.endTime = endTime;
		return dialog;
	}

	/**
	 * create a new calendar
	 */
	public static CalendarDialog createCalendar(Shell shell, long startTime,
			long endTime) {
		CalendarDialog dialog = new CalendarDialog(shell);
		dialog.mState = STATE_CREATE;
		dialog.windowTitle = LanguageManager.CALENDAR_WINDOW_TITLE_NEW;
		dialog.startTime = startTime;
		dialog.endTime = endTime;
		return dialog;
	}

	public Button getStartButton() {
		return buttonStartDay;
	}

	public Button getEndButton() {
		return buttonEndDay;
	}

	/**
	 * edit calendar
	 */
	public static CalendarDialog editCalendar(Shell shell, int eventId,
			int instanceId, long instanceStart, long instanceEnd,
			int eventAction) {
		// The event and instance IDs pick what initData loads and eventAction sets the edit scope.
		// The instance bounds seed startTime and endTime, which the form and resetData use.
		CalendarDialog dialog = new CalendarDialog(shell);
		dialog.mState = STATE_EDIT;
		dialog.windowTitle = LanguageManager.CALENDAR_WINDOW_TITLE_EDIT;
		dialog.mEventId = eventId;
		dialog.mInstanceId = instanceId;
		dialog.mEventAction = eventAction;
		dialog.startTime = instanceStart;
		dialog.endTime = instanceEnd;
		return dialog;

	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// The dialog opens at a fixed size of 539 by 600 pixels.
		return new Point(539, 600);
	}

	private long getTime(String time) {
		// Parses the "day time" strings built from the day and time button texts.
		return CalendarUtils.parseDateToLong(time);
	}

	// Keep the original event's days and apply the edited times to them.
	private void setAllEventTime(EventStruct eventStruct) {
		long startTimeLong = 0;
		long endTimeLong = 0;
		long originalStart = originalEvent.getDtStart();
		long originalEnd = originalEvent.getDtEnd();
		// All-day times are whole days in UTC, so the days are read there.
		if (originalEvent.getAllDay()) {
			originalStart = CalendarUtils.UtcLongToLocalLong(originalStart);
			originalEnd = CalendarUtils.UtcLongToLocalLong(originalEnd);
		}

		mCurrentCalendar = CalendarUtils.getCurrentCalendar(originalStart);
		// The day text is year-month-day without zero padding. Calendar.MONTH is 0-based, so one
		// is added: a date on the fifth of March gives month 3 and day 5 rather than 03 and 05.
		final String startDayTime = mCurrentCalendar.get(Calendar.YEAR) + "-"
				+ (mCurrentCalendar.get(Calendar.MONTH) + 1) + "-"
				+ mCurrentCalendar.get(Calendar.DAY_OF_MONTH);

		mCurrentCalendar = CalendarUtils.getCurrentCalendar(originalEnd);
		final String endDayTime = mCurrentCalendar.get(Calendar.YEAR) + "-"
				+ (mCurrentCalendar.get(Calendar.MONTH) + 1) + "-"
				+ mCurrentCalendar.get(Calendar.DAY_OF_MONTH);

		OdsLog.d(TAG, "startDayTime :" + startDayTime);
		OdsLog.d(TAG, "endDayTime :" + endDayTime);
		// Timed events join the original days with the edited clock times. All-day events take the
		// original days as UTC midnights with the zone set to UTC, and here, unlike
		// operatorCalendar, the end day is not moved a day later.
		if (buttonStartTime.getVisible()) {
			startTimeLong = getTime(startDayTime + " "
					+ buttonStartTime.getText());
			endTimeLong = getTime(endDayTime + " " + buttonEndTime.getText());
		} else {
			startTimeLong = CalendarUtils.parseAllDayToLongUtc(startDayTime);
			endTimeLong = CalendarUtils.parseAllDayToLongUtc(endDayTime);
			// set time zone
			eventStruct.setTimezone("UTC");
		}
		eventStruct.setDtStart(startTimeLong);
		eventStruct.setDtEnd(endTimeLong);
	}

	// For judge whether the text is changed.
	class EditStatus {
		/**
		 * Snapshot fields that hold each widget's text or selection as set by init; dataChanged
		 * compares them with the live widgets.
		 */
		String title;
		String startDay;
		String startTime;
		String endDay;
		String endTime;
		boolean allDay;
		int reminder;
		int repeatType;
		String location;
		String description;

		// init the text.
		void init() {
			title = titleText.getText();
			startDay = buttonStartDay.getText();
			startTime = buttonStartTime.getText();
			endDay = buttonEndDay.getText();
			endTime = buttonEndTime.getText();
			allDay = btnAllDayEvent.getSelection();
			reminder = comboReminder.getSelectionIndex();
			repeatType = comboRepeatType.getSelectionIndex();
			location = locationText.getText();
			description = descriptionText.getText();

		}

		// check whether the text changed.
		boolean dataChanged() {
			// Checks the fields in order and returns true at the first difference. Focusing the
			// repeat combo rebuilds it but restores the same index, so focus alone does not count
			// as a change.
			if (!title.equals(titleText.getText())) {

				return true;
			} else if (!startDay.equals(buttonStartDay.getText())) {

				return true;
			} else if (!startTime.equals(buttonStartTime.getText())) {

				return true;
			} else if (!endDay.equals(buttonEndDay.getText())) {
				return true;
			} else if (!endTime.equals(buttonEndTime.getText())) {
				return true;
			} else if (allDay != btnAllDayEvent.getSelection()) {
				return true;
			} else if (reminder != comboReminder.getSelectionIndex()) {
				return true;
			} else if (repeatType != comboRepeatType.getSelectionIndex()) {
				return true;
			} else if (!location.equals(locationText.getText())) {
				return true;
			} else if (!description.equals(descriptionText.getText())) {
				return true;
			} else {
				return false;
			}

		}
	}
}
