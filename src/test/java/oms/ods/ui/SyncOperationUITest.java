/*
 * Drives notes and event syncs through the SWT dialogs against a PhoneStandInProcess, which keeps
 * its items as files under sync/<source> in a temporary directory. The process starts once per
 * class. Each test then gets a fresh data path, a reset notes operator, both one-way directions
 * allowed, a NotesPanel built only to reach its NotesSyncPanel, and empty phone folders. Dialog
 * answers are scheduled with when before the action that opens the dialog, and waitUntil then
 * spins the event loop until an end result or log text arrives. Suite and phone contents are
 * compared as sorted note summaries, with one SyncSource composing and parsing both sides.
 */
package oms.ods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.android.vdata.note.NoteStructure;
import oms.ods.GlobalSettings;
import oms.ods.language.LanguageManager;
import oms.ods.obex.client.PhoneStandInProcess;
import oms.ods.res.Res;
import oms.ods.staus.OdsStatus;
import oms.ods.syncml.StorePath;
import oms.ods.syncml.SyncEndResult;
import oms.ods.syncml.SyncSource;
import oms.ods.syncml.datastore.IPimOperator;
import oms.ods.syncml.datastore.calendar.EventRecurrencOperator;
import oms.ods.syncml.db.DatabaseOperator;
import oms.ods.ui.layout.cmcc.CmccMainFrameLayout;
import oms.ods.ui.notes.NotesPanel;
import oms.ods.ui.notes.NotesPanelTest;
import oms.ods.ui.notes.NotesSyncPanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SyncOperationUITest {

	/** The mode dialog's choices for the phone, from 201 to 205. */
	private static final String[] MODES = { LanguageManager.SyncModeSelectDialog_MERGE_SYNC,
			LanguageManager.SyncModeSelectDialog_ONE_WAY_FROM_PHONE_TO_SUITE,
			LanguageManager.SyncModeSelectDialog_REFRESH_FROM_CLIENT_TO_SUITE,
			LanguageManager.SyncModeSelectDialog_ONE_WAY_FROM_DESKTOP_SUITE_TO_PHONE,
			LanguageManager.SyncModeSelectDialog_REFRESH_PHONE_FROM_SUITE };

	/**
	 * Root that the phone process serves; setUp and the helpers read and write its sync/note and
	 * sync/event folders.
	 */
	private static File sPhone;
	private static Process sStandIn;
	private Display mDisplay;
	private Shell mShell;
	private NotesSyncPanel mSyncPanel;
	private SyncSource mNotes;
	/**
	 * Abort flag, device and result list from the last syncEnd callback, or null while a sync
	 * runs; volatile so the loop in waitUntil sees the write whichever thread makes it.
	 */
	private volatile Object[] mEnd;

	@BeforeClass
	public static void startPhone() throws Exception {
		sPhone = Files.createTempDirectory("odsphone").toFile();
		sStandIn = PhoneStandInProcess.start(sPhone);
	}

	@AfterClass
	public static void stopPhone() throws Exception {
		PhoneStandInProcess.stop(sStandIn);
	}

	@Before
	public void setUp() throws Exception {
		// Closes what an earlier test opened before this test's own data path is set.
		DatabaseOperator.instance().close();
		NotesPanelTest.resetNotesOperator();
		StorePath.setUserDataPath("data_path=" + Files.createTempDirectory("odssync"));
		// Allows both one-way directions so every choice in MODES can be made.
		GlobalSettings.setSupport_oneway_from_client(true);
		GlobalSettings.setSupport_oneway_from_server(true);
		mDisplay = Display.getDefault();
		Res.initial(mDisplay, "bin/res/drawable/");
		mShell = new Shell(mDisplay);
		// Only the NotesSyncPanel child is kept, because syncNotes starts syncs from its syncBar;
		// if several matched, the last would win.
		for (Control child : new NotesPanel(mShell, SWT.NONE, new CmccMainFrameLayout()).getChildren()) {
			if (child instanceof NotesSyncPanel) {
				mSyncPanel = (NotesSyncPanel) child;
			}
		}
		// One notes source serves as the suite operator and composes and parses the phone's note
		// files.
		mNotes = SyncSource.create("./note");
		// listFiles gives null while a folder does not exist yet, and that is treated as empty.
		for (String source : new String[] { "note", "event" }) {
			File[] files = new File(sPhone, "sync/" + source).listFiles();
			for (File file : files != null ? files : new File[0]) {
				file.delete();
			}
		}
	}

	@After
	public void tearDown() throws Exception {
		// Resets the shared connected flag and closes the database, so the next test starts
		// disconnected and on a new path.
		mShell.dispose();
		OdsStatus.setDeviceConnected(false);
		DatabaseOperator.instance().close();
		NotesPanelTest.resetNotesOperator();
	}

	/** Answers the dialog titled title once it is up. */
	private void when(final String title, final Consumer<Shell> answer) {
		// Polls every 100 ms on the UI thread and reschedules itself until a shell with exactly
		// this title exists. It answers only the first such shell, once, so it must be registered
		// before the dialog can open. If no such dialog appears, it keeps polling while the
		// display runs.
		mDisplay.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : mDisplay.getShells()) {
					if (title.equals(shell.getText())) {
						answer.accept(shell);
						return;
					}
				}
				mDisplay.timerExec(100, this);
			}
		});
	}

	/**
	 * Dispatches events until done holds or 60 seconds pass; a timeout returns quietly, so callers
	 * assert afterwards. sleep returns on the next event or on wake, which the sync callback
	 * calls.
	 */
	private void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!mDisplay.readAndDispatch()) {
				mDisplay.sleep();
			}
		}
	}

	/**
	 * Depth-first search for the first Button whose text equals text, looking inside nested
	 * composites; returns null when none matches.
	 */
	private static Button button(Composite parent, String text) {
		for (Control control : parent.getChildren()) {
			Button button = control instanceof Composite ? button((Composite) control, text)
					: control instanceof Button && text.equals(((Button) control).getText())
							? (Button) control : null;
			if (button != null) {
				return button;
			}
		}
		return null;
	}

	/**
	 * The selection is set before the event so radio-button handlers read the new state.
	 */
	private static void press(Shell shell, String text) {
		Button button = button(shell, text);
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, null);
	}

	/**
	 * Joins label texts in tree order, each followed by "|"; a log table, for example, yields
	 * "...|Added|Changed|Deleted|Suite|2|1|1|...".
	 */
	private static String labels(Composite parent) {
		StringBuilder text = new StringBuilder();
		for (Control control : parent.getChildren()) {
			text.append(control instanceof Label ? ((Label) control).getText() + "|"
					: control instanceof Composite ? labels((Composite) control) : "");
		}
		return text.toString();
	}

	/** Answers the phone-only device dialog: Start for 200, else the mode dialog's choice. */
	private void choose(final int mode) {
		// For mode 203 this presses MODES[2], the refresh-from-client choice, and then Start. The
		// mode dialog's answer is registered before Advanced is pressed, because that press opens
		// it. The finally block presses Start even if picking the mode throws.
		when(LanguageManager.SELECT_DEVICE_SHELL_TITLE, dialog -> {
			if (mode != 200) {
				when(LanguageManager.SELECT_SYNC_MODE, modes -> {
					try {
						press(modes, MODES[mode - 201]);
					} finally {
						press(modes, LanguageManager.SYNC_SELECT_START_SYNC);
					}
				});
			}
			press(dialog, mode == 200 ? LanguageManager.SYNC_SELECT_START_SYNC
					: LanguageManager.SYNC_SELECT_ADVANCED);
		});
	}

	/** Runs SyncOperationUI for uri and waits for syncEnd. */
	@SuppressWarnings("unchecked")
	private List<SyncEndResult> sync(int syncType, String uri) {
		// Cleared first so an end result from an earlier sync cannot end this wait.
		mEnd = null;
		// The callback stores abort, device and results and wakes the display so waitUntil's sleep
		// returns; the third value becomes the return value.
		new SyncOperationUI(syncType).sync(mShell, new String[] { uri }, (abort, device, results) -> {
			mEnd = new Object[] { abort, device, results };
			mDisplay.wake();
		});
		waitUntil(() -> mEnd != null);
		return (List<SyncEndResult>) mEnd[2];
	}

	/**
	 * Syncs from the notes page's Sync button in mode; returns what the log dialog shows, which
	 * says the run completed, or failed when the phone is not there.
	 */
	private String syncNotes(int mode) {
		// An array so the lambda can hand back the log text.
		final String[] log = new String[1];
		choose(mode);
		when(LanguageManager.SyncLogDialog_TITLE, dialog -> {
			log[0] = labels(dialog);
			dialog.close();
		});
		// Both answers are registered before the first sync-bar item is fired.
		mSyncPanel.syncBar.getItem(0).notifyListeners(SWT.Selection, null);
		waitUntil(() -> log[0] != null);
		// With the phone connected the log must say the run ended; without it, that the run
		// failed.
		assertTrue(log[0], log[0].contains(OdsStatus.isDeviceConnected()
				? LanguageManager.SyncLogDialog_ENDED : LanguageManager.SyncLogDialog_FAILED));
		return log[0];
	}

	private static NoteStructure note(String summary) {
		NoteStructure note = new NoteStructure();
		note.setSummary(summary);
		// The body is the lower-cased summary: "A" gives body "a".
		note.setBody(summary.toLowerCase());
		return note;
	}

	private void phoneItem(String source, String id, byte[] data) throws Exception {
		File file = new File(sPhone, "sync/" + source + "/" + id);
		// setUp deletes only files, so the folder may not exist yet.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	private void phoneNote(String id, String summary) throws Exception {
		phoneItem("note", id, mNotes.compose(note(summary)));
	}

	/** The phone's notes by summary. */
	private TreeMap<String, File> phoneNotes() throws Exception {
		// Keyed by summary, so the keySet prints sorted, e.g. "[A, B]"; two files with one summary
		// keep only the last one read.
		TreeMap<String, File> notes = new TreeMap<String, File>();
		File[] files = new File(sPhone, "sync/note").listFiles();
		for (File file : files != null ? files : new File[0]) {
			notes.put(((NoteStructure) mNotes.parse(Files.readAllBytes(file.toPath()))).getSummary(), file);
		}
		return notes;
	}

	private void assertNotes(String suite, String phone) throws Exception {
		TreeMap<String, File> notes = new TreeMap<String, File>();
		// Suite items are keyed by id strings and loaded by their integer value; only the
		// summaries are compared, so the values stay null.
		for (String id : mNotes.getItems().keySet()) {
			notes.put(((NoteStructure) mNotes.getOperator().load(Integer.parseInt(id))).getSummary(), null);
		}
		assertEquals(suite, notes.keySet().toString());
		assertEquals(phone, phoneNotes().keySet().toString());
	}

	@Test
	public void notesSyncInEachMode() throws Exception {
		OdsStatus.setDeviceConnected(true);
		IPimOperator suite = mNotes.getOperator();
		int a = suite.add(note("A"));
		int b = suite.add(note("B"));
		suite.add(note("F"));
		phoneNote("b", "B");
		phoneNote("c", "C");
		// A merge pairs the equal notes and duplicates none.
		syncNotes(201);
		assertNotes("[A, B, C, F]", "[A, B, C, F]");

		// Two-way: an add, a change and a delete each way.
		suite.update(a, note("A2"));
		suite.delete(b);
		suite.add(note("D"));
		phoneNote("c", "C2");
		phoneNotes().get("F").delete();
		phoneNote("e1", "E1");
		phoneNote("e2", "E2");
		// The suite gains E1 and E2, changes C to C2 and loses F; the phone gains D, changes A to
		// A2 and loses B. The log rows therefore read Suite 2|1|1 and Phone 1|1|1.
		String log = syncNotes(200);
		assertNotes("[A2, C2, D, E1, E2]", "[A2, C2, D, E1, E2]");
		assertTrue(log, log.contains(LanguageManager.SyncLogDialog_TWO_WAY));
		assertTrue(log, log.endsWith("|Added|Changed|Deleted|Suite|2|1|1|Phone|1|1|1|"));

		// 202 and 204 move changes one way only.
		suite.add(note("G"));
		phoneNote("h", "H");
		// 202 brings H to the suite and leaves G off the phone.
		syncNotes(202);
		assertNotes("[A2, C2, D, E1, E2, G, H]", "[A2, C2, D, E1, E2, H]");
		phoneNote("i", "I");
		syncNotes(204);
		assertNotes("[A2, C2, D, E1, E2, G, H]", "[A2, C2, D, E1, E2, G, H, I]");

		// 203 makes the suite hold what the phone holds, 205 the reverse.
		syncNotes(203);
		assertNotes("[A2, C2, D, E1, E2, G, H, I]", "[A2, C2, D, E1, E2, G, H, I]");
		suite.add(note("J"));
		phoneNote("k", "K");
		// 205 sends J to the phone and drops K from it, leaving only the suite's notes.
		syncNotes(205);
		assertNotes("[A2, C2, D, E1, E2, G, H, I, J]", "[A2, C2, D, E1, E2, G, H, I, J]");
	}

	private static EventStruct event(String title, long start, String rule) {
		// A one-hour UTC event from start, with its recurrence built from rule; callers pass null
		// when the event does not repeat.
		EventStruct event = new EventStruct();
		event.setTitle(title);
		event.setDtStart(start);
		event.setDtEnd(start + 3600000);
		event.setDuration("PT1H");
		event.setTimezone("UTC");
		event.setStatus(0);
		event.setRrules(EventRecurrencOperator.getEventRecurrence(rule));
		return event;
	}

	@Test
	public void repeatingEventCrossesBothWays() throws Exception {
		OdsStatus.setDeviceConnected(true);
		SyncSource events = SyncSource.create("./event");
		long start = 1409302800000L;
		EventStruct weekly = event("Weekly", start, "FREQ=WEEKLY");
		// The occurrence one week after start (7 × 86400000 ms), moved two hours later (7200000
		// ms); its exception start time names the occurrence it replaces.
		EventStruct moved = event("Moved", start + 7 * 86400000L + 7200000, null);
		moved.setExceptionStartTime(start + 7 * 86400000L);
		weekly.addException(moved);
		int id = events.getOperator().add(weekly);
		EventStruct same = event("Same", start, null);
		events.getOperator().add(same);
		// The same event is on both sides so the first merge can pair it, leaving two items on
		// each.
		phoneItem("event", "same", events.compose(same));
		// The first two-way sync runs as a merge and pairs the equal events.
		choose(200);
		sync(1, "./event");
		assertEquals(2, events.getItems().size());
		File[] files = new File(sPhone, "sync/event").listFiles();
		assertEquals(2, files.length);
		// The file not named "same" is the series as the phone stored it.
		File file = files[0].getName().equals("same") ? files[1] : files[0];
		EventStruct onPhone = (EventStruct) events.parse(Files.readAllBytes(file.toPath()));
		// The moved occurrence must reach the phone with its shifted start.
		assertEquals(moved.getDtStart(), onPhone.getExceptions().get(0).getDtStart());

		// The phone renames the series; it comes back with its changed occurrence.
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("Weekly", "Team"));
		choose(200);
		sync(1, "./event");
		// Loaded by the id from its add, so the sync must have updated that suite item rather than
		// adding another.
		EventStruct back = (EventStruct) events.getOperator().load(id);
		assertEquals("Team", back.getTitle());
		assertEquals(EventRecurrencOperator.getRecureRuleValue(weekly),
				EventRecurrencOperator.getRecureRuleValue(back));
		assertEquals(1, back.getExceptions().size());
		assertEquals("Moved", back.getExceptions().get(0).getTitle());
		assertEquals(moved.getExceptionStartTime(), back.getExceptions().get(0).getExceptionStartTime());
	}

	@Test
	public void dialogsFollowThePhoneAndCancelAborts() throws Exception {
		mNotes.getOperator().add(note("A"));
		phoneNote("b", "B");
		final String[] choices = { LanguageManager.SYNC_PC_WITH_PHONE,
				LanguageManager.SYNC_SELECT_START_SYNC, LanguageManager.SYNC_SELECT_ADVANCED };
		// Filled inside the dialog answer and checked after each sync.
		final boolean[] enabled = new boolean[3];
		// Without the phone nothing can start and the dialog is closed; with it, the mode
		// dialog's Cancel ends the sync.
		for (final boolean connected : new boolean[] { false, true }) {
			OdsStatus.setDeviceConnected(connected);
			// Records whether each of the three choices is enabled. When disconnected, closing the
			// dialog must end the sync with abort true and device 0, as the asserts below check.
			when(LanguageManager.SyncDeviceSelectDialog_SELECT_SYNC_DATA_FLOW, dialog -> {
				for (int i = 0; i < choices.length; i++) {
					enabled[i] = button(dialog, choices[i]).isEnabled();
				}
				if (!connected) {
					dialog.close();
					return;
				}
				// Advanced before a device is picked leaves the dialog up.
				press(dialog, LanguageManager.SYNC_SELECT_ADVANCED);
				press(dialog, LanguageManager.SYNC_PC_WITH_PHONE);
				when(LanguageManager.SELECT_SYNC_MODE, modes -> {
					press(modes, LanguageManager.SyncModeSelectDialog_MERGE_SYNC);
					press(modes, LanguageManager.SYNC_SELECT_CANCEL);
				});
				// With the phone picked, Advanced opens the mode dialog, where Merge and then
				// Cancel abort the sync with device 1.
				press(dialog, LanguageManager.SYNC_SELECT_ADVANCED);
			});
			// Neither case syncs anything, so the result list is empty.
			assertTrue(sync(7, "./note").isEmpty());
			assertEquals(true, mEnd[0]);
			assertEquals(connected ? 1 : 0, mEnd[1]);
			for (boolean state : enabled) {
				assertEquals(connected, state);
			}
		}
		// Neither side changed.
		assertNotes("[A]", "[B]");
		// The phone-only dialog keeps Start and Advanced when the phone goes while it is up.
		final boolean[] kept = new boolean[1];
		OdsStatus.setDeviceConnected(true);
		when(LanguageManager.SELECT_DEVICE_SHELL_TITLE, dialog -> {
			OdsStatus.setDeviceConnected(false);
			// Runs after this timer task returns, so the dialog can react to the status change
			// before its buttons are read.
			mDisplay.asyncExec(() -> {
				kept[0] = button(dialog, choices[1]).isEnabled() && button(dialog, choices[2]).isEnabled();
				dialog.close();
			});
		});
		// Closing the dialog ends this sync, so sync returns.
		sync(1, "./note");
		assertTrue(kept[0]);
		// Started without the phone, the run fails and its log says so.
		OdsStatus.setDeviceConnected(false);
		// syncNotes checks for the failed log line, since the phone is marked disconnected.
		syncNotes(200);
		assertNotes("[A]", "[B]");
	}
}
