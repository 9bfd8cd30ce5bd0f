/*
 * Drives whole syncs through SyncOperationUI, with Outlook folders kept as files in a temporary
 * directory named by MapiOperator.DIR_PROPERTY. A timer on the UI thread finds each dialog by a
 * button text and presses the buttons in turn, while sync() pumps the display until the listener
 * hands over the results and checks that the log of every run ended. The tests then compare the
 * suite's notes or events with the Outlook items, read back as Properties files, and in the phone
 * case with the files of a phone process.
 */
package oms.ods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.android.vdata.note.NoteStructure;
import oms.mapi.MapiOperator;
import oms.mapi.OutlookAppointmentItem;
import oms.mapi.OutlookNoteItem;
import oms.mapi.OutlookRecurrencePattern;
import oms.ods.language.LanguageManager;
import oms.ods.obex.client.PhoneStandInProcess;
import oms.ods.staus.OdsStatus;
import oms.ods.syncml.StorePath;
import oms.ods.syncml.SyncEndResult;
import oms.ods.syncml.SyncLog;
import oms.ods.syncml.SyncSource;
import oms.ods.syncml.datastore.calendar.EventOperator;
import oms.ods.syncml.datastore.calendar.EventRecurrencOperator;
import oms.ods.syncml.datastore.notes.NotesOperator;
import oms.ods.syncml.datastore.notes.VNotesOperator;
import oms.ods.syncml.db.DatabaseOperator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OutlookSyncTest {

	private File mOutlook;
	private Display mDisplay;
	private Shell mShell;
	private volatile List<SyncEndResult> mResults;

	@Before
	public void setUp() throws Exception {
		DatabaseOperator.instance().close();
		StorePath.setUserDataPath("data_path=" + Files.createTempDirectory("odsoutlooksync"));
		mOutlook = Files.createTempDirectory("odsoutlook").toFile();
		// Setting the property before checkOutlook lets OdsStatus see Outlook as available;
		// tearDown clears it and checks again.
		System.setProperty(MapiOperator.DIR_PROPERTY, mOutlook.getPath());
		OdsStatus.checkOutlook();
		mDisplay = Display.getDefault();
		mShell = new Shell(mDisplay);
	}

	@After
	public void tearDown() {
		mShell.dispose();
		System.clearProperty(MapiOperator.DIR_PROPERTY);
		OdsStatus.checkOutlook();
		// The device flag is reset because the phone test sets it.
		OdsStatus.setDeviceConnected(false);
		DatabaseOperator.instance().close();
	}

	private static Button button(Composite parent, String text) {
		for (Control control : parent.getChildren()) {
			// Depth-first: a matching button inside a nested composite is returned before the
			// control itself is tested, and null comes back when nothing matches.
			Button button = control instanceof Composite ? button((Composite) control, text) : null;
			if (button != null || control instanceof Button
					&& text.equals(((Button) control).getText())) {
				return button != null ? button : (Button) control;
			}
		}
		return null;
	}

	private static void press(Shell shell, String text) {
		Button button = button(shell, text);
		// Only radio buttons are selected, and the Selection event is sent by hand, since
		// notifyListeners runs the handlers without changing the button's state.
		button.setSelection((button.getStyle() & SWT.RADIO) != 0);
		button.notifyListeners(SWT.Selection, null);
	}

	/**
	 * Presses texts in turn in the dialog that holds the first; after Advanced, the rest in the
	 * mode dialog.
	 */
	private void answer(final String... texts) {
		// The dialog opens after sync() has started, so the timer retries every 100 ms until a
		// shell with the first text exists.
		mDisplay.timerExec(100, new Runnable() {
			public void run() {
				Shell dialog = dialog(texts[0]);
				if (dialog == null) {
					mDisplay.timerExec(100, this);
					return;
				}
				for (int i = 0; i < texts.length; i++) {
					// The rest is scheduled before Advanced is pressed, so its timer is already
					// queued if pressing Advanced opens the mode dialog in its own event loop
					// before returning.
					if (texts[i].equals(LanguageManager.SYNC_SELECT_ADVANCED)) {
						String[] rest = new String[texts.length - i - 1];
						System.arraycopy(texts, i + 1, rest, 0, rest.length);
						answer(rest);
						press(dialog, texts[i]);
						return;
					}
					press(dialog, texts[i]);
				}
			}
		});
	}

	private Shell dialog(String text) {
		for (Shell shell : mDisplay.getShells()) {
			if (button(shell, text) != null) {
				return shell;
			}
		}
		return null;
	}

	/**
	 * Syncs uri as the pages do with syncType, answering the dialogs with texts; every run ends.
	 */
	private List<SyncEndResult> sync(int syncType, String uri, String... texts) throws Exception {
		mResults = null;
		// The answers are scheduled before sync is called, because the dialog they answer can open
		// within that call.
		if (texts.length > 0) {
			answer(texts);
		}
		new SyncOperationUI(syncType).sync(mShell, new String[] { uri }, new ISyncOperatorListener() {
			public void syncEnd(boolean abort, int selectedType, List<SyncEndResult> results) {
				mResults = results;
				// wake lets the sleep below return once the results have arrived.
				mDisplay.wake();
			}
		});
		while (mResults == null) {
			if (!mDisplay.readAndDispatch()) {
				mDisplay.sleep();
			}
		}
		// A sync with no answers must end with no runs, and one with answers must produce at least
		// one run.
		assertEquals(texts.length == 0, mResults.isEmpty());
		for (SyncEndResult result : mResults) {
			// The log of each run must have reached STATUS_ENDED.
			SyncLog log = SyncLog.load(DatabaseOperator.instance().getConn(), result.logId);
			assertEquals(SyncLog.STATUS_ENDED, log.status);
		}
		return mResults;
	}

	private MapiOperator folder(int id) {
		// The tests keep notes in folder 12 and appointments in folder 9.
		MapiOperator folder = new MapiOperator();
		folder.init();
		folder.openFolder(id);
		return folder;
	}

	/**
	 * The stored fields of each item of an Outlook folder.
	 */
	private List<Properties> items(int id) throws Exception {
		List<Properties> items = new ArrayList<Properties>();
		// Each file in the folder's directory is one item in Properties format.
		for (File file : new File(mOutlook, Integer.toString(id)).listFiles()) {
			Properties item = new Properties();
			try (Reader reader = Files.newBufferedReader(file.toPath())) {
				item.load(reader);
			}
			items.add(item);
		}
		return items;
	}

	private static String notes(NotesOperator suite) throws Exception {
		List<String> notes = new ArrayList<String>();
		for (NoteStructure note : suite.loadAll()) {
			// Entries look like "Shop/milk", and sorting makes the result independent of load
			// order.
			notes.add(note.getSummary() + "/"
					+ ((NoteStructure) suite.load(note.getId())).getBody());
		}
		Collections.sort(notes);
		return notes.toString();
	}

	/**
	 * Sorting removes any dependence on the order listFiles returns.
	 */
	private static String bodies(List<Properties> items) {
		List<String> bodies = new ArrayList<String>();
		for (Properties item : items) {
			bodies.add(item.getProperty("body"));
		}
		Collections.sort(bodies);
		return bodies.toString();
	}

	@Test
	public void notesWithOutlookInTwoWaySlowAndRefresh() throws Exception {
		// The operator behind the "./note" source is the store that the syncs write to.
		NotesOperator suite = (NotesOperator) SyncSource.create("./note").getOperator();
		OutlookNoteItem shop = new OutlookNoteItem();
		// The first line of an Outlook body becomes the summary and the rest the body, as the
		// assertions below show in both directions.
		shop.body = "Shop\r\nmilk";
		String shopId = folder(12).saveItem(null, shop);
		NoteStructure pay = new NoteStructure();
		pay.setSummary("Pay");
		pay.setBody("rent");
		suite.add(pay);
		// The Outlook button's single choice: Start on a first sync merges.
		assertEquals(1, sync(2, "./note", LanguageManager.SYNC_SELECT_START_SYNC).size());
		assertEquals("[Pay/rent, Shop/milk]", notes(suite));
		assertEquals("[Pay\r\nrent, Shop\r\nmilk]", bodies(items(12)));

		// A merge after the first sync must not duplicate anything on either side.
		sync(2, "./note", LanguageManager.SYNC_SELECT_ADVANCED,
				LanguageManager.SyncModeSelectDialog_MERGE_SYNC,
				LanguageManager.SYNC_SELECT_START_SYNC);
		assertEquals("[Pay/rent, Shop/milk]", notes(suite));
		assertEquals(2, items(12).size());

		shop.body = "Shop\r\nbread";
		// An edit in Outlook reaches the suite with a plain Start.
		folder(12).saveItem(shopId, shop);
		sync(2, "./note", LanguageManager.SYNC_SELECT_START_SYNC);
		assertEquals("[Pay/rent, Shop/bread]", notes(suite));

		// Outlook's notes are replaced by the suite's, and come back the same way.
		sync(2, "./note", LanguageManager.SYNC_SELECT_ADVANCED,
				LanguageManager.SyncModeSelectDialog_REFRESH_OUTLOOK_FROM_SUITE,
				LanguageManager.SYNC_SELECT_START_SYNC);
		// The refresh deletes Outlook's items and writes new ones, so the old item file is gone
		// while the bodies stay the same.
		assertFalse(new File(mOutlook, "12/" + shopId).exists());
		assertEquals("[Pay\r\nrent, Shop\r\nbread]", bodies(items(12)));
	}

	@Test
	public void appointmentCrossesBothWaysIntact() throws Exception {
		OutlookAppointmentItem review = new OutlookAppointmentItem();
		review.subject = "Review";
		review.start = 1409270400000L;
		// The end is 24 hours after the start, a single all-day day.
		review.end = review.start + 86400000L;
		review.allDayEvent = true;
		review.location = "Room & 2";
		review.body = "line one\r\nline two";
		review.reminderSet = true;
		review.reminderMinutesBeforeStart = 15;
		review.recurrencePattern = new OutlookRecurrencePattern();
		// These pattern fields must turn into the rule text asserted after the sync.
		review.recurrencePattern.recurrenceType = 3;
		review.recurrencePattern.interval = 1;
		review.recurrencePattern.dayOfWeekMask = 32;
		review.recurrencePattern.instance = 5;
		review.recurrencePattern.patternEndDate = 1420070399000L;
		folder(9).saveItem(null, review);
		// A snapshot of the stored fields, compared after the round trip.
		List<Properties> before = items(9);

		sync(7, "./event", LanguageManager.SYNC_PC_WITH_OUTLOOK,
				LanguageManager.SYNC_SELECT_START_SYNC);
		List<EventStruct> events = ((EventOperator) SyncSource.create("./event").getOperator())
				.loadNormalEvents();
		assertEquals(1, events.size());
		EventStruct event = events.get(0);
		assertEquals("Review", event.getTitle());
		assertEquals(review.start, (long) event.getDtStart());
		assertEquals(review.end, (long) event.getDtEnd());
		assertTrue(event.getAllDay());
		assertEquals("Room & 2", event.getLocation());
		// Outlook's CRLF becomes a plain line feed in the suite.
		assertEquals("line one\nline two", event.getDescription());
		assertEquals(15, EventOperator.getReminderValue(event));
		assertEquals("FREQ=MONTHLY;UNTIL=20141231T235959Z;BYDAY=-1FR",
				EventRecurrencOperator.getRecureRuleValue(event));

		sync(7, "./event", LanguageManager.SYNC_PC_WITH_OUTLOOK,
				LanguageManager.SYNC_SELECT_ADVANCED,
				LanguageManager.SyncModeSelectDialog_REFRESH_OUTLOOK_FROM_SUITE,
				LanguageManager.SYNC_SELECT_START_SYNC);
		// Refreshing Outlook from the suite must write back the same fields as the original item.
		assertEquals(before, items(9));
	}

	@Test
	public void phoneWithOutlookInOneRunAndOnlyWhenOutlookOpens() throws Exception {
		File phone = Files.createTempDirectory("odsphone").toFile();
		Process standIn = PhoneStandInProcess.start(phone);
		try {
			// The device flag is set by hand, while the process serves the phone's files.
			OdsStatus.setDeviceConnected(true);
			System.clearProperty(MapiOperator.DIR_PROPERTY);
			// With the property cleared, Outlook counts as unavailable for the dialog below.
			OdsStatus.checkOutlook();
			final boolean[] enabled = new boolean[3];
			// The timer records which choices the dialog enables and closes it without choosing,
			// so this sync ends with no runs; only syncing with the phone must be enabled.
			mDisplay.timerExec(300, new Runnable() {
				public void run() {
					Shell dialog = dialog(LanguageManager.SYNC_PC_WITH_PHONE);
					enabled[0] = button(dialog, LanguageManager.SYNC_PC_WITH_PHONE).isEnabled();
					enabled[1] = button(dialog, LanguageManager.SYNC_PC_WITH_OUTLOOK).isEnabled();
					enabled[2] = button(dialog, LanguageManager.SYNC_PHONE_WITH_OUTLOOK).isEnabled();
					dialog.close();
				}
			});
			assertTrue(sync(7, "./note").isEmpty());
			assertTrue(enabled[0]);
			assertFalse(enabled[1] || enabled[2]);

			System.setProperty(MapiOperator.DIR_PROPERTY, mOutlook.getPath());
			OdsStatus.checkOutlook();
			NoteStructure call = new NoteStructure();
			call.setSummary("Call");
			call.setBody("mum");
			// The phone side keeps notes as vNote files under sync/note, and compose gives the
			// bytes of the file.
			File note = new File(phone, "sync/note/call");
			note.getParentFile().mkdirs();
			Files.write(note.toPath(), new VNotesOperator().compose(call));
			List<SyncEndResult> results = sync(7, "./note",
					LanguageManager.SYNC_PHONE_WITH_OUTLOOK, LanguageManager.SYNC_SELECT_START_SYNC);
			// One choice yields two runs, and the log of the second run records device 2.
			assertEquals(2, results.size());
			assertEquals(2, SyncLog.load(DatabaseOperator.instance().getConn(),
					results.get(1).logId).device);
			// The phone's note reaches Outlook folder 12 as "Call\r\nmum".
			assertEquals("[Call\r\nmum]", bodies(items(12)));

			// Refresh the phone from Outlook: Outlook's sync comes first, then the phone's.
			note.delete();
			OutlookNoteItem rent = new OutlookNoteItem();
			rent.body = "Pay\r\nrent";
			folder(12).saveItem(null, rent);
			sync(7, "./note", LanguageManager.SYNC_PHONE_WITH_OUTLOOK,
					LanguageManager.SYNC_SELECT_ADVANCED,
					LanguageManager.SyncModeSelectDialog_REFRESH_PHONE_FROM_OUTLOOK,
					LanguageManager.SYNC_SELECT_START_SYNC);
			// The phone then holds two notes: Call, which Outlook kept from the earlier sync, and
			// Pay from Outlook.
			assertEquals(2, new File(phone, "sync/note").list().length);
		} finally {
			// The process is stopped even when an assertion fails.
			PhoneStandInProcess.stop(standIn);
		}
	}
}
