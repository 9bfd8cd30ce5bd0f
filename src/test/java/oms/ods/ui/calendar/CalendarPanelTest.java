package oms.ods.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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
import oms.ods.ui.calendar.views.DayView;
import oms.ods.ui.calendar.views.EventShow;
import oms.ods.ui.calendar.views.ICalendarViewOperation;
import oms.ods.ui.calendar.views.IEvent;
import oms.ods.ui.layout.cmcc.CmccMainFrameLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the calendar page, its views and its dialogs through their widgets, answering each
 * dialog once it shows. Dates are in January 2027 (the 13th is a Wednesday) in New York, whose
 * negative offset puts all-day events, stored as UTC days, near the edge of the local ones.
 */
public class CalendarPanelTest {

	private static final String ZONE = "America/New_York";
	private static final long HOUR = CalendarUtils.HOUR_MILLIS;

	private TimeZone mZone;
	private Locale mLocale;
	private Display mDisplay;
	private Shell mShell;
	private CalendarPanel mPanel;
	private String mFailure;

	@Before
	public void setUp() throws Exception {
		mZone = TimeZone.getDefault();
		mLocale = Locale.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
		Locale.setDefault(Locale.US);
		DatabaseOperator.instance().close();
		resetOperator();
		StorePath.setUserDataPath("data_path=" + Files.createTempDirectory("odscalendar"));
		mDisplay = Display.getDefault();
		Res.initial(mDisplay, "bin/res/drawable/");
		mShell = new Shell(mDisplay);
		mShell.setLayout(new FillLayout());
		mPanel = new CalendarPanel(new EventTypeStruct(), mShell, SWT.NONE, new CmccMainFrameLayout());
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
		Locale.setDefault(mLocale);
	}

	/** EventOperator caches its connection; the next test gets one of its own. */
	private static void resetOperator() throws Exception {
		Field instance = EventOperator.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static long t(int day, int hour) {
		return LocalDate.of(2027, 1, 1).plusDays(day - 1).atTime(hour, 0).atZone(ZoneId.of(ZONE))
				.toInstant().toEpochMilli();
	}

	private static int add(String title, long start, String rule) throws Exception {
		EventStruct event = new EventStruct();
		event.setTitle(title);
		event.setDtStart(start);
		event.setDtEnd(start + HOUR);
		event.setTimezone(ZONE);
		event.setStatus(0);
		event.setRrules(EventRecurrencOperator.getEventRecurrence(rule));
		return EventOperator.instance().add(event);
	}

	/** "MM-dd title" of each occurrence in January and February. */
	private String titles() {
		List<String> titles = new ArrayList<String>();
		for (IEvent event : mPanel.eventLoader.loadEvent(t(1, 0), t(60, 0))) {
			titles.add(CalendarUtils.getDayTime(event.getEventStart(), "MM-dd") + " " + event.getSubject());
		}
		return titles.toString();
	}

	private ICalendarViewOperation view() {
		for (Control child : mPanel.getChildren()) {
			if (child instanceof ICalendarViewOperation) return (ICalendarViewOperation) child;
		}
		return null;
	}

	/** Shows date in the current view, as Previous, Next and Today do. */
	private void go(long date) {
		mPanel.mCurrentDate.setTimeInMillis(date);
		view().refresh(date);
	}

	private Object field(String name) throws Exception {
		Field field = DayView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(view());
	}

	/** Where the view draws each event, placed as for a paint. */
	@SuppressWarnings("unchecked")
	private List<EventShow> shows() throws Exception {
		Method place = DayView.class.getDeclaredMethod("place", Rectangle.class);
		place.setAccessible(true);
		place.invoke(view(), ((Composite) view()).getClientArea());
		return new ArrayList<EventShow>((List<EventShow>) field("mShows"));
	}

	private String shown() throws Exception {
		List<String> titles = new ArrayList<String>();
		for (EventShow show : shows()) titles.add(show.getEvent().getSubject());
		return titles.toString();
	}

	private void mouse(int type, int x, int y, int mask) {
		Event event = new Event();
		event.x = x;
		event.y = y;
		event.button = 1;
		event.stateMask = mask;
		((Control) view()).notifyListeners(type, event);
	}

	/** Clicks (or with SWT.MouseDoubleClick double-clicks) the first show of title. */
	private EventShow click(String title, int type, int mask) throws Exception {
		for (EventShow show : shows()) {
			if (title.equals(show.getEvent().getSubject())) {
				mouse(type, show.bounds.x + 3, show.bounds.y + 3, mask);
				return show;
			}
		}
		throw new AssertionError(title + " not in " + shown());
	}

	private void clickHour(int hour) throws Exception {
		shows();
		mouse(SWT.MouseDown, 300, (Integer) field("mHoursTop") + hour * (Integer) field("mHourHeight") + 3, 0);
	}

	private static void press(Control control) {
		control.notifyListeners(SWT.Selection, new Event());
	}

	/** Presses the view switch bar's child at index: 0 day, 1 week, 2 month, 3 list, 4 next, 5 today, 6 previous. */
	private void bar(int index) {
		press(mPanel.switchPanel.getChildren()[index]);
	}

	/** Presses the tool bar's button at index: 0 sync, 1 new, 2 edit, 3 delete. */
	private void tool(int index) {
		press(((Composite) mPanel.getChildren()[0]).getChildren()[index]);
	}

	private static <T extends Control> List<T> all(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Composite) found.addAll(all((Composite) child, type));
		}
		return found;
	}

	private static void click(Shell dialog, String text) {
		for (Button button : all(dialog, Button.class)) {
			if (text.equals(button.getText())) {
				button.setSelection(true);
				press(button);
				return;
			}
		}
		throw new AssertionError(text);
	}

	/** Answers the dialog titled title once it shows. */
	private void when(final String title, final Consumer<Shell> answer) {
		mDisplay.timerExec(100, new Runnable() {
			int tries = 100;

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
				if (--tries > 0) mDisplay.timerExec(100, this);
				else mFailure = title + " did not show";
			}
		});
	}

	/** Answers the event dialog: title, reminder and repeat indexes, then Ok. */
	private void edit(final String window, final String title, final int reminder, final int repeat) {
		when(window, dialog -> {
			all(dialog, Text.class).get(0).setText(title);
			all(dialog, Combo.class).get(0).select(reminder);
			if (repeat >= 0) all(dialog, Combo.class).get(1).select(repeat);
			click(dialog, LanguageManager.CALENDAR_OK);
		});
	}

	private void scope(String window, String action) {
		when(window, dialog -> {
			for (Button radio : all(dialog, Button.class)) radio.setSelection(false);
			click(dialog, action);
			click(dialog, LanguageManager.CALENDAR_OK);
		});
	}

	private void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean() && mFailure == null && System.currentTimeMillis() < end) {
			if (!mDisplay.readAndDispatch()) mDisplay.sleep();
		}
		while (mDisplay.readAndDispatch()) {
		}
		assertEquals(null, mFailure);
	}

	@Test
	public void viewsStepAndShowEventsWhereTheyFall() throws Exception {
		add("Dentist", t(13, 10), null);
		EventStruct holiday = new EventStruct();
		holiday.setTitle("Holiday");
		holiday.setAllDay(true);
		holiday.setTimezone("UTC");
		holiday.setDtStart(CalendarUtils.parseAllDayToLongUtc("2027-01-14"));
		holiday.setDtEnd(CalendarUtils.parseAllDayToLongUtc("2027-01-15"));
		EventOperator.instance().add(holiday);
		CLabel date = (CLabel) mPanel.switchPanel.getChildren()[7];

		go(t(13, 0));
		assertEquals("[Dentist]", shown());
		bar(4);
		assertEquals("[Holiday]", shown());
		assertTrue(shows().get(0).bounds.y < (Integer) field("mHoursTop"));
		bar(4);
		assertEquals("[]", shown());
		bar(1);
		assertEquals(t(15, 0), mPanel.mCurrentDate.getTimeInMillis());
		List<EventShow> week = shows();
		assertEquals("[Holiday, Dentist]", shown());
		// Sunday the 10th opens the week: the all-day event is over Thursday, the other on Wednesday.
		assertEquals(week.get(0).bounds.x - week.get(1).bounds.x, field("mColumnWidth"));
		bar(6);
		assertEquals(t(8, 0), mPanel.mCurrentDate.getTimeInMillis());
		assertEquals("[]", shown());
		bar(2);
		bar(4);
		assertEquals(t(39, 0), mPanel.mCurrentDate.getTimeInMillis());
		assertEquals("February 2027", date.getText());
		bar(6);
		assertEquals(t(8, 0), mPanel.mCurrentDate.getTimeInMillis());
		assertEquals("[Dentist, Holiday]", shown());
		// A double-click on an empty day opens it in the day view.
		EventShow show = click("Dentist", SWT.MouseDown, 0);
		mouse(SWT.MouseDoubleClick, show.bounds.x + 3, show.bounds.y + show.bounds.height + 8, 0);
		assertEquals(DayView.class, view().getClass());
		assertEquals(t(13, 0), mPanel.mCurrentDate.getTimeInMillis());
		bar(3);
		Table table = all(mPanel, Table.class).get(0);
		assertEquals(2, table.getItemCount());
		assertEquals("Dentist", table.getItem(0).getText(1));
		bar(5);
		assertEquals(CalendarUtils.getCurrentStartTime(System.currentTimeMillis()),
				mPanel.mCurrentDate.getTimeInMillis());
	}

	@Test
	public void newEventsFromTheToolBar() throws Exception {
		go(t(13, 0));
		// An empty hour, then New: the dialog opens on that hour.
		clickHour(10);
		final String[] start = new String[1];
		when(LanguageManager.CALENDAR_WINDOW_TITLE_NEW, dialog -> {
			List<Button> buttons = all(dialog, Button.class);
			start[0] = buttons.get(0).getText() + " " + buttons.get(1).getText();
			all(dialog, Text.class).get(0).setText("Dentist");
			all(dialog, Combo.class).get(0).select(3);
			click(dialog, LanguageManager.CALENDAR_OK);
		});
		tool(1);
		waitUntil(() -> true);
		assertEquals("2027-01-13 10:00", start[0]);
		EventStruct dentist = (EventStruct) EventOperator.instance().load(1);
		assertEquals(t(13, 10), (long) dentist.getDtStart());
		assertEquals(15, EventOperator.getReminderValue(dentist));

		when(LanguageManager.CALENDAR_WINDOW_TITLE_NEW, dialog -> {
			all(dialog, Text.class).get(0).setText("Holiday");
			Button allDay = all(dialog, Button.class).get(4);
			allDay.setSelection(true);
			press(allDay);
			click(dialog, LanguageManager.CALENDAR_OK);
		});
		tool(1);
		clickHour(9);
		edit(LanguageManager.CALENDAR_WINDOW_TITLE_NEW, "Standup", 0, 3);
		tool(1);
		waitUntil(() -> true);
		assertEquals("[Holiday, Standup, Dentist]", shown());
		bar(1);
		assertEquals("[Standup, Dentist]", shown().replace("Holiday, ", ""));
		bar(4);
		assertEquals("[Standup]", shown());
		bar(4);
		assertEquals("[Standup]", shown());

		// An end before the start is refused with the warning, and the dialog stays open.
		final List<String> warning = new ArrayList<String>();
		when(LanguageManager.CALENDAR_WINDOW_TITLE_NEW, dialog -> {
			when(LanguageManager.CALENDAR_TIME_ERROR, message -> {
				for (Label label : all(message, Label.class)) warning.add(label.getText());
				when(LanguageManager.CALENDAR_WINDOW_TITLE_NEW,
						open -> click(open, LanguageManager.CALENDAR_CANCEL));
				click(message, LanguageManager.LABEL_OK);
			});
			all(dialog, Text.class).get(0).setText("Backwards");
			all(dialog, Button.class).get(2).setText("2027-01-01");
			click(dialog, LanguageManager.CALENDAR_OK);
		});
		tool(1);
		waitUntil(() -> true);
		assertTrue(warning.toString(), warning.contains(LanguageManager.CALENDAR_ERROR_END_TIME));
		assertEquals(3, EventOperator.instance().loadNormalEvents().size());
	}

	@Test
	public void editAnEventAndTheOccurrencesOfASeries() throws Exception {
		add("Lunch", t(12, 12), null);
		add("Weekly", t(6, 10), "FREQ=WEEKLY;COUNT=5");
		go(t(12, 0));
		// A double-click edits; an event that does not repeat asks no scope.
		edit(LanguageManager.CALENDAR_WINDOW_TITLE_EDIT, "Lunch2", 0, -1);
		click("Lunch", SWT.MouseDoubleClick, 0);
		waitUntil(() -> true);
		assertEquals("[01-06 Weekly, 01-12 Lunch2, 01-13 Weekly, 01-20 Weekly, 01-27 Weekly, 02-03 Weekly]", titles());

		String[] actions = { LanguageManager.CALENDAR_ACTION_CURRENT,
				LanguageManager.CALENDAR_ACTION_FOLLOWING, LanguageManager.CALENDAR_ACTION_ALL };
		int[] days = { 13, 27, 6 };
		String[] expected = {
				"[01-06 Weekly, 01-12 Lunch2, 01-13 Moved, 01-20 Weekly, 01-27 Weekly, 02-03 Weekly]",
				"[01-06 Weekly, 01-12 Lunch2, 01-13 Moved, 01-20 Weekly, 01-27 Later, 02-03 Later]",
				"[01-06 All, 01-12 Lunch2, 01-13 Moved, 01-20 All, 01-27 Later, 02-03 Later]" };
		String[] names = { "Moved", "Later", "All" };
		for (int i = 0; i < 3; i++) {
			go(t(days[i], 0));
			scope(LanguageManager.CALENDAR_EDIT_REPEAT_TITLE, actions[i]);
			edit(LanguageManager.CALENDAR_WINDOW_TITLE_EDIT, names[i], 0, -1);
			click("Weekly", SWT.MouseDown, 0);
			tool(2);
			waitUntil(() -> true);
			assertEquals(expected[i], titles());
		}
	}
}
