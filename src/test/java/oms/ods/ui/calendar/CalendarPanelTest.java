/*
 * Exercises the calendar page by firing SWT events at its widgets, reading DayView's private
 * layout state by reflection, and checking what EventOperator stores. Each test sets the default
 * time zone to ZONE, closes the database, drops the cached EventOperator, points user data at a
 * fresh temporary directory and opens a 1000 by 800 shell holding a CalendarPanel. tearDown
 * disposes the shell and restores that state. Dialogs are answered by when, registered before the
 * click that opens them; an answer that throws is kept in mFailure, which waitUntil reports.
 * Results are read back through titles for stored occurrences and through shown for what the
 * current view lays out.
 */
package oms.ods.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.*;
import java.util.stream.Collectors;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.ods.language.LanguageManager;
import oms.ods.obex.client.PhoneStandInProcess;
import oms.ods.res.Res;
import oms.ods.staus.OdsStatus;
import oms.ods.syncml.StorePath;
import oms.ods.syncml.SyncSource;
import oms.ods.syncml.datastore.calendar.EventOperator;
import oms.ods.syncml.datastore.calendar.EventRecurrencOperator;
import oms.ods.syncml.db.DatabaseOperator;
import oms.ods.ui.calendar.views.*;
import oms.ods.ui.layout.cmcc.CmccMainFrameLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.*;
import org.junit.*;

/**
 * Drives the calendar page and its dialogs through their widgets in January 2027 (the 13th a
 * Wednesday) in New York, where an all-day event, a UTC day, begins on the local day before.
 */
public class CalendarPanelTest {

	/**
	 * Every date here and every date the panel computes is in this zone, set as the JVM default in
	 * setUp.
	 */
	private static final String ZONE = "America/New_York";
	/**
	 * Scope choices of the repeat dialogs; in the tests, index 0 changes one occurrence, 1 that
	 * occurrence and those after it, and 2 the whole series.
	 */
	private static final String[] ACTIONS = { LanguageManager.CALENDAR_ACTION_CURRENT,
			LanguageManager.CALENDAR_ACTION_FOLLOWING, LanguageManager.CALENDAR_ACTION_ALL };

	/**
	 * Read at construction, before setUp changes the default, and restored in tearDown.
	 */
	private TimeZone mZone = TimeZone.getDefault();
	private Display mDisplay = Display.getDefault();
	private Shell mShell;
	private CalendarPanel mPanel;
	/**
	 * Set when a dialog answer throws; waitUntil stops on it and fails.
	 */
	private String mFailure;

	@Before
	public void setUp() throws Exception {
		// Set before the panel is built so it works in New York time.
		TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
		DatabaseOperator.instance().close();
		// Drops the cached EventOperator so none from an earlier test is reused.
		resetOperator();
		StorePath.setUserDataPath("data_path=" + Files.createTempDirectory("odscalendar"));
		Res.initial(mDisplay, "bin/res/drawable/");
		mShell = new Shell(mDisplay);
		mShell.setLayout(new FillLayout());
		mPanel = new CalendarPanel(new EventTypeStruct(), mShell, SWT.NONE, new CmccMainFrameLayout());
		// The fixed size gives the views a client area to lay events out in.
		mShell.setSize(1000, 800);
		mShell.open();
	}

	@After
	public void tearDown() throws Exception {
		mShell.dispose();
		OdsStatus.setDeviceConnected(false);
		DatabaseOperator.instance().close();
		resetOperator();
		TimeZone.setDefault(mZone);
	}

	/** EventOperator caches its connection. */
	private static void resetOperator() throws Exception {
		// Clears the static mInstance field by reflection.
		Field instance = EventOperator.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static long t(int day, int hour) {
		// Epoch millis for hour o'clock on a day counted from January 1 2027 in ZONE. The day may
		// lie outside January: t(0, 20) is 20:00 on December 31 2026, t(42, 0) is February 11 and
		// t(59, 0) is February 28.
		return LocalDate.of(2027, 1, 1).plusDays(day - 1).atTime(hour, 0).atZone(ZoneId.of(ZONE))
				.toInstant().toEpochMilli();
	}

	private static EventStruct event(String title, long start, String rule) {
		// A one-hour event in ZONE whose recurrence is built from rule.
		EventStruct event = new EventStruct();
		event.setTitle(title);
		event.setDtStart(start);
		event.setDtEnd(start + CalendarUtils.HOUR_MILLIS);
		event.setTimezone(ZONE);
		event.setStatus(0);
		event.setRrules(EventRecurrencOperator.getEventRecurrence(rule));
		return event;
	}

	private static void add(String title, long start, String rule) throws Exception {
		EventOperator.instance().add(event(title, start, rule));
	}

	/** "dd title" of each occurrence in January and February. */
	private String titles() {
		// t(60, 0) is March 1, so the range covers all of January and February; each entry reads
		// like "13 Dentist".
		return Arrays.stream(mPanel.eventLoader.loadEvent(t(1, 0), t(60, 0))).map(event -> CalendarUtils
				.getDayTime(event.getEventStart(), "dd ") + event.getSubject()).collect(Collectors.toList()).toString();
	}

	private Composite view() {
		// The current view is the panel's third child; go casts it to DayView.
		return (Composite) mPanel.getChildren()[2];
	}

	/** Shows date as Next and Previous do. */
	private void go(long date) {
		// Sets the panel date and refreshes the view directly, without the bar buttons.
		mPanel.mCurrentDate.setTimeInMillis(date);
		((DayView) view()).refresh(date);
	}

	private Object field(String name) throws Exception {
		// Reads a private DayView field of the current view.
		Field field = DayView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(view());
	}

	/** Where the view draws each event, placed as for a paint. */
	@SuppressWarnings("unchecked")
	private List<EventShow> shows() throws Exception {
		// Calls the private place with the client area, as a paint would, then returns a copy of
		// mShows.
		Method place = DayView.class.getDeclaredMethod("place", Rectangle.class);
		place.setAccessible(true);
		place.invoke(view(), view().getClientArea());
		return new ArrayList<EventShow>((List<EventShow>) field("mShows"));
	}

	private String shown() throws Exception {
		return shows().stream().map(show -> show.getEvent().getSubject()).collect(Collectors.toList()).toString();
	}

	private void mouse(int type, int x, int y, int mask) {
		Event event = new Event();
		event.x = x;
		event.y = y;
		event.button = 1;
		event.stateMask = mask;
		view().notifyListeners(type, event);
	}

	/** A mouse event of type on the first show of title. */
	private EventShow click(String title, int type, int mask) throws Exception {
		for (EventShow show : shows()) {
			if (title.equals(show.getEvent().getSubject())) {
				// Hits 3 px inside the show's top-left corner; an absent title fails with an
				// AssertionError naming it.
				mouse(type, show.bounds.x + 3, show.bounds.y + 3, mask);
				return show;
			}
		}
		throw new AssertionError(title);
	}

	private void clickHour(int hour) throws Exception {
		// Placing first sets mHoursTop and mHourHeight. Hour 9 is then hit at mHoursTop + 9 ×
		// mHourHeight + 3, just inside that hour's row.
		shows();
		mouse(SWT.MouseDown, 300, (Integer) field("mHoursTop") + hour * (Integer) field("mHourHeight") + 3, 0);
	}

	private static void press(Control control) {
		control.notifyListeners(SWT.Selection, new Event());
	}

	/** The view switch bar: 0 day, 1 week, 2 month, 3 list, 4 next, 5 today, 6 previous. */
	private void bar(int index) {
		press(mPanel.switchPanel.getChildren()[index]);
	}

	/** The tool bar: 0 sync, 1 new, 2 edit, 3 delete. */
	private void tool(int index) {
		press(((Composite) mPanel.getChildren()[0]).getChildren()[index]);
	}

	private static <T extends Control> List<T> all(Composite parent, Class<T> type) {
		// Depth-first in child order, also searching inside matching composites, so get(0) is the
		// first match in that order.
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Composite) found.addAll(all((Composite) child, type));
		}
		return found;
	}

	private static void click(Shell dialog, String text) {
		// Sets the selection first for radio and check buttons; does nothing if no button has the
		// text.
		for (Button button : all(dialog, Button.class)) {
			if (text.equals(button.getText())) {
				button.setSelection(true);
				press(button);
				return;
			}
		}
	}

	/** Answers the dialog titled title once it shows. */
	private void when(final String title, final Consumer<Shell> answer) {
		// Polls every 100 ms until a visible shell with this title exists, then answers it once.
		// An answer that throws is recorded in mFailure and its shell is closed, so the test fails
		// instead of waiting on an open dialog.
		mDisplay.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : mDisplay.getShells()) {
					if (title.equals(shell.getText()) && shell.isVisible()) {
						try {
							answer.accept(shell);
						} catch (Throwable e) {
							mFailure = title + ": " + e;
							shell.close();
						}
						return;
					}
				}
				mDisplay.timerExec(100, this);
			}
		});
	}

	/** Answers the event dialog: title, reminder and repeat (-1 kept, though clicked into), then Ok. */
	private void edit(String window, final String title, final int reminder, final int repeat) {
		when(window, dialog -> {
			// The first text field is the title and the first combo the reminder; index 3, for
			// example, is stored as a 15-minute reminder in newEventsFromTheToolBar.
			all(dialog, Text.class).get(0).setText(title);
			all(dialog, Combo.class).get(0).select(reminder);
			Combo repeats = all(dialog, Combo.class).get(1);
			// FocusIn stands for clicking into the repeat combo, and is sent only while the combo
			// is enabled.
			if (repeats.getEnabled()) repeats.notifyListeners(SWT.FocusIn, new Event());
			if (repeat >= 0) repeats.select(repeat);
			click(dialog, LanguageManager.CALENDAR_OK);
		});
	}

	private void scope(String window, String action) {
		when(window, dialog -> {
			// Every radio is cleared first so only the clicked scope stays selected.
			for (Button radio : all(dialog, Button.class)) radio.setSelection(false);
			click(dialog, action);
			click(dialog, LanguageManager.CALENDAR_OK);
		});
	}

	private void waitUntil(BooleanSupplier done) {
		// Stops when done holds, when a failure is recorded, or after 60 seconds, then fails if a
		// dialog answer failed. With done already true it dispatches nothing and only makes that
		// check.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean() && mFailure == null && System.currentTimeMillis() < end) {
			if (!mDisplay.readAndDispatch()) mDisplay.sleep();
		}
		assertEquals(null, mFailure);
	}

	@Test
	public void viewsStepAndShowEventsWhereTheyFall() throws Exception {
		// January 13 2027 is the second Wednesday, so the monthly rule lands on it.
		add("Dentist", t(13, 10), "FREQ=MONTHLY;BYDAY=2WE");
		// An all-day event stored from UTC midnight on the 14th to UTC midnight on the 15th.
		EventStruct holiday = event("Holiday", CalendarUtils.parseAllDayToLongUtc("2027-01-14"), null);
		holiday.setAllDay(true);
		holiday.setDtEnd(CalendarUtils.parseAllDayToLongUtc("2027-01-15"));
		EventOperator.instance().add(holiday);

		go(t(13, 0));
		assertEquals("[Dentist]", shown());
		// Next steps one day. The 14th shows only the holiday, though it begins on the evening of
		// the 13th in local time, and the 15th shows nothing.
		bar(4);
		assertEquals("[Holiday]", shown());
		bar(4);
		assertEquals("[]", shown());
		bar(1);
		// In the week of the 15th, the Thursday holiday sits one column right of the Wednesday
		// dentist, so their x difference is mColumnWidth.
		List<EventShow> week = shows();
		assertEquals("[Holiday, Dentist]", shown());
		assertEquals(week.get(0).bounds.x - week.get(1).bounds.x, field("mColumnWidth"));
		// Previous steps back a week, from the 15th to the 8th.
		bar(6);
		assertEquals(t(8, 0), mPanel.mCurrentDate.getTimeInMillis());
		assertEquals("[]", shown());
		bar(2);
		// A month step keeps the day, or stops on the last day of a shorter month.
		go(t(31, 0));
		bar(4);
		assertEquals(t(59, 0), mPanel.mCurrentDate.getTimeInMillis());
		go(t(90, 0));
		bar(6);
		assertEquals(t(59, 0), mPanel.mCurrentDate.getTimeInMillis());
		go(t(8, 0));
		bar(4);
		assertEquals(t(39, 0), mPanel.mCurrentDate.getTimeInMillis());
		bar(6);
		assertEquals(t(8, 0), mPanel.mCurrentDate.getTimeInMillis());
		assertEquals("[Dentist, Holiday]", shown());
		// A double-click on a day, off its events, opens it in the day view.
		EventShow show = click("Dentist", SWT.MouseDown, 0);
		// Two show heights plus 8 px below the show's top, in the same column but off the event.
		mouse(SWT.MouseDoubleClick, show.bounds.x + 3, show.bounds.y + 2 * show.bounds.height + 8, 0);
		assertEquals(DayView.class, view().getClass());
		assertEquals("[Dentist]", shown());
		// A request for another day of the view shown moves it there, and the label names the month.
		mPanel.mViewEventsListener.changeView(t(42, 0), 1);
		// February 11 has no event.
		assertEquals("[]", shown());
		assertEquals(CalendarUtils.getDayTime(t(42, 0), LanguageManager.CalendarPanel_CALENDAR_DATE_FORMAT_DEFAULT),
				all(mPanel.switchPanel, CLabel.class).get(0).getText());
		mPanel.mViewEventsListener.changeView(t(13, 0), 1);
		bar(3);
		Table table = all(mPanel, Table.class).get(0);
		table.select(0);
		press(table);
		// The details of the first listed event describe its monthly-on-day rule.
		assertTrue(all(mPanel, StyledText.class).get(0).getText()
				.contains(LanguageManager.CALENDAR_UTILS_MONTH_ON_DAY_COUNT));
		// The details keep one font, however often the selection changes.
		StyledText details = all(mPanel, StyledText.class).get(0);
		Font font = details.getStyleRanges()[0].font;
		// Selecting all changes the selection again; the first style range must still use the same
		// Font object.
		table.selectAll();
		press(table);
		assertSame(font, details.getStyleRanges()[0].font);
		// Today moves to the start of the current day.
		bar(5);
		assertEquals(CalendarUtils.getCurrentStartTime(System.currentTimeMillis()),
				mPanel.mCurrentDate.getTimeInMillis());
	}

	@Test
	public void newEventsFromTheToolBar() throws Exception {
		go(t(13, 0));
		// New takes the selected empty hour.
		clickHour(9);
		edit(LanguageManager.CALENDAR_WINDOW_TITLE_NEW, "Standup", 3, CalendarUtils.REPEATS_WEEKLY_ON_DAY);
		tool(1);
		// The first event added, so id 1.
		EventStruct standup = (EventStruct) EventOperator.instance().load(1);
		assertEquals(t(13, 9), (long) standup.getDtStart());
		assertEquals(15, EventOperator.getReminderValue(standup));
		when(LanguageManager.CALENDAR_WINDOW_TITLE_NEW, dialog -> {
			all(dialog, Text.class).get(0).setText("Holiday");
			click(dialog, LanguageManager.CalendarDialog_ALL_DAY_EVENT);
			click(dialog, LanguageManager.CALENDAR_OK);
		});
		tool(1);
		// The all-day holiday takes the selected day and is listed before the timed event.
		assertEquals("[Holiday, Standup]", shown());
		bar(1);
		// The week views of the 20th and the 27th show only the repeating Standup.
		bar(4);
		assertEquals("[Standup]", shown());
		bar(4);
		assertEquals("[Standup]", shown());

		// An end before the start is refused with the warning, and the dialog stays open.
		final List<String> warning = new ArrayList<String>();
		// The error answer is registered inside the dialog's answer, and the Cancel for the
		// still-open dialog inside the error's, each before the click that needs it.
		when(LanguageManager.CALENDAR_WINDOW_TITLE_NEW, dialog -> {
			when(LanguageManager.CALENDAR_TIME_ERROR, message -> {
				for (Label label : all(message, Label.class)) warning.add(label.getText());
				when(LanguageManager.CALENDAR_WINDOW_TITLE_NEW,
						open -> click(open, LanguageManager.CALENDAR_CANCEL));
				click(message, LanguageManager.LABEL_OK);
			});
			// Sets the third button's text to January 1, before the start on the 13th.
			all(dialog, Button.class).get(2).setText("2027-01-01");
			click(dialog, LanguageManager.CALENDAR_OK);
		});
		tool(1);
		waitUntil(() -> true);
		assertTrue(warning.toString(), warning.contains(LanguageManager.CALENDAR_ERROR_END_TIME));
		// Only Standup and Holiday were stored.
		assertEquals(2, EventOperator.instance().loadNormalEvents().size());

		// Reset all goes back to the times the dialog opened with, as a timed event.
		bar(0);
		go(t(13, 0));
		clickHour(11);
		when(LanguageManager.CALENDAR_WINDOW_TITLE_NEW, dialog -> {
			click(dialog, LanguageManager.CalendarDialog_ALL_DAY_EVENT);
			click(dialog, LanguageManager.CALENDAR_RESET_ALL);
			all(dialog, Text.class).get(0).setText("Reset");
			click(dialog, LanguageManager.CALENDAR_OK);
		});
		tool(1);
		// The third event added, so id 3; it must start at 11:00 and not be all day.
		EventStruct reset = (EventStruct) EventOperator.instance().load(3);
		assertEquals(t(13, 11), (long) reset.getDtStart());
		assertFalse(reset.getAllDay());
	}

	@Test
	public void editsKeepTheDaysOfAllDayEvents() throws Exception {
		// An all-day Holiday on January 14 and 21, weekly with two occurrences.
		EventStruct holiday = event("Holiday", CalendarUtils.parseAllDayToLongUtc("2027-01-14"), "FREQ=WEEKLY;COUNT=2");
		holiday.setAllDay(true);
		holiday.setDtEnd(CalendarUtils.parseAllDayToLongUtc("2027-01-15"));
		EventOperator.instance().add(holiday);
		int[] days = { 21, 14 };
		String[] names = { "One", "All" };
		// The first pass renames only the 21st to One; the second renames the whole series to All
		// from the 14th. Both must stay on their days, and the 21st keeps its own name.
		for (int i = 0; i < 2; i++) {
			go(t(days[i], 0));
			scope(LanguageManager.CALENDAR_EDIT_REPEAT_TITLE, ACTIONS[2 * i]);
			edit(LanguageManager.CALENDAR_WINDOW_TITLE_EDIT, names[i], 0, -1);
			click("Holiday", SWT.MouseDown, 0);
			tool(2);
		}
		assertEquals("[14 All, 21 One]", titles());
	}

	@Test
	public void daysThatEventsSpan() throws Exception {
		// An event from New Year's Eve into New Year's Day spans days.
		EventStruct eve = event("Eve", t(0, 20), null);
		// From 20:00 on December 31 to 02:00 on January 1.
		eve.setDtEnd(t(1, 2));
		assertTrue(new MyEvent(eve).isDayEvent());
		// An event from yesterday to tomorrow is on today; one that starts tomorrow is not.
		assertTrue(CalendarUtils.isToday(t(12, 10), t(14, 10), t(13, 12)));
		assertFalse(CalendarUtils.isToday(t(14, 10), t(14, 11), t(13, 12)));
		// An all-day event that ends as January 15 starts ends on January 14.
		assertEquals("2027-1-14", CalendarUtils.longToAllDayEndTime(t(15, 0)));
	}

	@Test
	public void editAnEventAndTheOccurrencesOfASeries() throws Exception {
		add("Lunch", t(12, 12), null);
		// Occurrences on January 6, 13, 20 and 27 and February 3.
		add("Weekly", t(6, 10), "FREQ=WEEKLY;COUNT=5");
		go(t(12, 0));
		// A double-click edits, with no scope asked for an event that does not repeat.
		edit(LanguageManager.CALENDAR_WINDOW_TITLE_EDIT, "Lunch2", 0, -1);
		click("Lunch", SWT.MouseDoubleClick, 0);
		// With done always true this only checks that no dialog answer failed.
		waitUntil(() -> true);
		assertEquals("[06 Weekly, 12 Lunch2, 13 Weekly, 20 Weekly, 27 Weekly, 03 Weekly]", titles());

		int[] days = { 13, 27, 6 };
		String[] names = { "Moved", "Later", "All" };
		String[] expected = {
				"[06 Weekly, 12 Lunch2, 13 Moved, 20 Weekly, 27 Weekly, 03 Weekly]",
				"[06 Weekly, 12 Lunch2, 13 Moved, 20 Weekly, 27 Later, 03 Later]",
				"[06 All, 12 Lunch2, 13 Moved, 20 All, 27 Later, 03 Later]" };
		// The 13th is changed alone, the 27th with those after it (February 3), and the 6th for
		// the whole series. The series change renames only the occurrences not already edited, so
		// Moved and Later stay.
		for (int i = 0; i < 3; i++) {
			go(t(days[i], 0));
			scope(LanguageManager.CALENDAR_EDIT_REPEAT_TITLE, ACTIONS[i]);
			edit(LanguageManager.CALENDAR_WINDOW_TITLE_EDIT, names[i], 0, -1);
			click("Weekly", SWT.MouseDown, 0);
			tool(2);
			waitUntil(() -> true);
			assertEquals(expected[i], titles());
		}
		// An edited occurrence deleted with a scope given stays away when the series changes again.
		MyEvent moved = (MyEvent) mPanel.eventLoader.loadEvent(t(13, 0), t(14, 0))[0];
		CalendarViewer.actionDelWithMode(moved.getEventId(), moved.start, moved.end, CalendarUtils.CURRENT_EVENT);
		go(t(6, 0));
		scope(LanguageManager.CALENDAR_EDIT_REPEAT_TITLE, ACTIONS[2]);
		edit(LanguageManager.CALENDAR_WINDOW_TITLE_EDIT, "Again", 0, -1);
		click("All", SWT.MouseDown, 0);
		tool(2);
		// The 13th stays gone after the series is renamed again.
		assertEquals("[06 Again, 12 Lunch2, 20 Again, 27 Later, 03 Later]", titles());
	}

	/** Delete, confirmed; waits for the titles expected. */
	private void delete(final String expected) {
		when(LanguageManager.CALENDAR_DELETE_CONFIRM,
				dialog -> click(dialog, LanguageManager.CALENDAR_DELETE_YES));
		tool(3);
		// Waits until the titles match, then asserts, so a timeout fails showing the difference.
		waitUntil(() -> expected.equals(titles()));
		assertEquals(expected, titles());
	}

	@Test
	public void deleteSeveralAndOccurrencesOfASeries() throws Exception {
		add("A", t(12, 8), null);
		add("B", t(12, 9), null);
		add("Kept", t(14, 8), null);
		add("Series", t(6, 10), "FREQ=WEEKLY;COUNT=5");
		go(t(12, 0));
		click("A", SWT.MouseDown, 0);
		// MOD1 adds B to the selection, so one Delete removes both.
		click("B", SWT.MouseDown, SWT.MOD1);
		delete("[06 Series, 13 Series, 14 Kept, 20 Series, 27 Series, 03 Series]");

		int[] days = { 13, 27, 20 };
		String[] expected = { "[06 Series, 14 Kept, 20 Series, 27 Series, 03 Series]",
				"[06 Series, 14 Kept, 20 Series]", "[14 Kept]" };
		// Deleting the 13th removes it alone; the 27th removes it and February 3; the 20th removes
		// the rest of the series.
		for (int i = 0; i < 3; i++) {
			go(t(days[i], 0));
			click("Series", SWT.MouseDown, 0);
			scope(LanguageManager.CALENDAR_DELETE_REPEAT_TITLE, ACTIONS[i]);
			delete(expected[i]);
		}

		// The DEL key in the list view deletes the selected rows.
		bar(3);
		Table table = all(mPanel, Table.class).get(0);
		// Row 0 is selected and its Selection fired before DEL is released.
		table.select(0);
		press(table);
		Event key = new Event();
		key.keyCode = SWT.DEL;
		table.notifyListeners(SWT.KeyUp, key);
		assertEquals("[]", titles());
		assertEquals(0, table.getItemCount());
	}

	@Test
	public void syncWithThePhoneFromTheSyncButton() throws Exception {
		File phone = Files.createTempDirectory("odsphone").toFile();
		// This test runs its own phone process and stops it in the finally block.
		Process standIn = PhoneStandInProcess.start(phone);
		try {
			OdsStatus.setDeviceConnected(true);
			add("Suite", t(13, 9), null);
			File item = new File(phone, "sync/event/p1");
			item.getParentFile().mkdirs();
			// The phone item is 15:00 on the 13th, beside a 9:00 suite event.
			Files.write(item.toPath(), SyncSource.create("./event").compose(event("Phone", t(13, 15), null)));
			go(t(13, 0));
			final List<String> log = new ArrayList<String>();
			// Chooses the phone and presses Start; the log dialog's labels are then collected and
			// the dialog closed.
			when(LanguageManager.SyncDeviceSelectDialog_SELECT_SYNC_DATA_FLOW, dialog -> {
				click(dialog, LanguageManager.SYNC_PC_WITH_PHONE);
				click(dialog, LanguageManager.SYNC_SELECT_START_SYNC);
			});
			when(LanguageManager.SyncLogDialog_TITLE, dialog -> {
				for (Label label : all(dialog, Label.class)) log.add(label.getText());
				dialog.close();
			});
			tool(0);
			waitUntil(() -> !log.isEmpty());
			assertTrue(log.toString(), log.contains(LanguageManager.SyncLogDialog_ENDED));
			// Both events show on the 13th in time order, and the phone folder holds two items.
			assertEquals("[Suite, Phone]", shown());
			assertEquals(2, item.getParentFile().list().length);
		} finally {
			PhoneStandInProcess.stop(standIn);
		}
	}
}
