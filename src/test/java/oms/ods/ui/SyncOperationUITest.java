package oms.ods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;

import oms.ods.GlobalSettings;
import oms.ods.language.LanguageManager;
import oms.android.vdata.note.NoteStructure;
import oms.ods.obex.client.PhoneStandInProcess;
import oms.ods.staus.OdsStatus;
import oms.ods.syncml.StorePath;
import oms.ods.syncml.SyncEndResult;
import oms.ods.syncml.SyncLog;
import oms.ods.syncml.SyncSource;
import oms.ods.syncml.datastore.IPimOperator;
import oms.ods.syncml.datastore.notes.VNotesOperator;
import oms.ods.syncml.db.DatabaseOperator;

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
			LanguageManager.SyncModeSelectDialog_REFRESH_SUITE_FROM_PHONE };

	private static File sPhone;
	private static Process sStandIn;
	private Display mDisplay;
	private Shell mShell;
	private volatile Object[] mEnd;
	private SyncSource mNotes;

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
		DatabaseOperator.instance().close();
		StorePath.setUserDataPath("data_path=" + Files.createTempDirectory("odssync"));
		mNotes = SyncSource.create("./note");
		for (String source : new String[] { "note", "event" }) {
			File[] files = new File(sPhone, "sync/" + source).listFiles();
			for (File file : files != null ? files : new File[0]) {
				file.delete();
			}
		}
		GlobalSettings.setSupport_oneway_from_client(true);
		GlobalSettings.setSupport_oneway_from_server(true);
		mDisplay = Display.getDefault();
		mShell = new Shell(mDisplay);
		mShell.setText("main");
	}

	@After
	public void tearDown() {
		mShell.dispose();
		OdsStatus.setDeviceConnected(false);
		DatabaseOperator.instance().close();
	}

	interface Answer {
		void answer(Shell dialog);
	}

	/**
	 * Answers the dialog titled title once it is up.
	 */
	private void when(final String title, final Answer answer) {
		mDisplay.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : mDisplay.getShells()) {
					if (title.equals(shell.getText())) {
						answer.answer(shell);
						return;
					}
				}
				mDisplay.timerExec(100, this);
			}
		});
	}

	private static Button button(Composite parent, String text) {
		for (Control control : parent.getChildren()) {
			if (control instanceof Button && text.equals(((Button) control).getText())) {
				return (Button) control;
			}
			if (control instanceof Composite) {
				Button button = button((Composite) control, text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	private static void press(Shell shell, String text) {
		Button button = button(shell, text);
		if ((button.getStyle() & SWT.RADIO) != 0) {
			button.setSelection(true);
		}
		button.notifyListeners(SWT.Selection, null);
	}

	/**
	 * Runs SyncOperationUI for uri and waits for syncEnd.
	 */
	@SuppressWarnings("unchecked")
	private List<SyncEndResult> sync(int syncType, String uri) {
		mEnd = null;
		new SyncOperationUI(syncType).sync(mShell, new String[] { uri }, new ISyncOperatorListener() {
			public void syncEnd(boolean abort, int selectedType, List<SyncEndResult> results) {
				mEnd = new Object[] { abort, selectedType, results };
				mDisplay.wake();
			}
		});
		long end = System.currentTimeMillis() + 60000;
		while (mEnd == null && System.currentTimeMillis() < end) {
			if (!mDisplay.readAndDispatch()) {
				mDisplay.sleep();
			}
		}
		return (List<SyncEndResult>) mEnd[2];
	}

	private static NoteStructure note(String summary) {
		NoteStructure note = new NoteStructure();
		note.setSummary(summary);
		note.setBody(summary.toLowerCase());
		return note;
	}

	private static void phoneNote(String id, String summary) throws Exception {
		File file = new File(sPhone, "sync/note/" + id);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new VNotesOperator().compose(note(summary)));
	}

	/**
	 * The phone's notes by summary.
	 */
	private static TreeMap<String, File> phoneNotes() throws Exception {
		TreeMap<String, File> notes = new TreeMap<String, File>();
		File[] files = new File(sPhone, "sync/note").listFiles();
		for (File file : files != null ? files : new File[0]) {
			Object note = new VNotesOperator().parse(Files.readAllBytes(file.toPath()));
			notes.put(((NoteStructure) note).getSummary(), file);
		}
		return notes;
	}

	private String suiteNotes() throws Exception {
		TreeMap<String, File> notes = new TreeMap<String, File>();
		for (String id : mNotes.getItems().keySet()) {
			notes.put(((NoteStructure) mNotes.getOperator().load(Integer.parseInt(id))).getSummary(), null);
		}
		return notes.keySet().toString();
	}

	/**
	 * Syncs the notes with the phone in mode: Start for 200, else the mode dialog's choice.
	 */
	private SyncLog run(final int mode) throws Exception {
		when(LanguageManager.SELECT_DEVICE_SHELL_TITLE, new Answer() {
			public void answer(Shell dialog) {
				if (mode != 200) {
					when(LanguageManager.SELECT_SYNC_MODE, new Answer() {
						public void answer(Shell modes) {
							press(modes, MODES[mode - 201]);
							press(modes, LanguageManager.SYNC_SELECT_START_SYNC);
						}
					});
				}
				press(dialog, mode == 200 ? LanguageManager.SYNC_SELECT_START_SYNC
						: LanguageManager.SYNC_SELECT_ADVANCED);
			}
		});
		List<SyncEndResult> results = sync(1, "./note");
		assertEquals(false, mEnd[0]);
		SyncLog log = SyncLog.load(DatabaseOperator.instance().getConn(), results.get(0).logId);
		assertEquals(SyncLog.STATUS_ENDED, log.status);
		return log;
	}

	private void assertNotes(String suite, String phone) throws Exception {
		assertEquals(suite, suiteNotes());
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
		run(201);
		assertNotes("[A, B, C, F]", "[A, B, C, F]");

		// Two-way: an add, a change and a delete each way.
		suite.update(a, note("A2"));
		suite.delete(b);
		suite.add(note("D"));
		phoneNote("c", "C2");
		phoneNotes().get("F").delete();
		phoneNote("e1", "E1");
		phoneNote("e2", "E2");
		SyncLog log = run(200);
		assertNotes("[A2, C2, D, E1, E2]", "[A2, C2, D, E1, E2]");
		SyncLogsData data = new SyncLogsData();
		SyncLogsData.Item item = new SyncLogsData.Item();
		item.logId = log.id;
		item.name = LanguageManager.NOTE;
		data.items.add(item);
		SyncLogDialog dialog = new SyncLogDialog(mShell, data);
		dialog.setBlockOnOpen(false);
		dialog.open();
		StringBuilder text = new StringBuilder();
		labels(dialog.getShell(), text);
		dialog.close();
		assertTrue(text.toString(), text.toString().contains(LanguageManager.SyncLogDialog_TWO_WAY + "|"
				+ LanguageManager.SyncLogDialog_START_TIME));
		assertTrue(text.toString(), text.toString().endsWith(LanguageManager.SyncLogDialog_ENDED
				+ "||Added|Changed|Deleted|Suite|2|1|1|Phone|1|1|1|"));

		// 202 and 204 move changes one way only.
		suite.add(note("G"));
		phoneNote("h", "H");
		run(202);
		assertNotes("[A2, C2, D, E1, E2, G, H]", "[A2, C2, D, E1, E2, H]");
		phoneNote("i", "I");
		run(204);
		assertNotes("[A2, C2, D, E1, E2, G, H]", "[A2, C2, D, E1, E2, G, H, I]");

		// 203 makes the suite hold what the phone holds, 205 the reverse.
		run(203);
		assertNotes("[A2, C2, D, E1, E2, G, H, I]", "[A2, C2, D, E1, E2, G, H, I]");
		suite.add(note("J"));
		phoneNote("k", "K");
		run(205);
		assertNotes("[A2, C2, D, E1, E2, G, H, I, J]", "[A2, C2, D, E1, E2, G, H, I, J]");
	}

	private static void labels(Composite parent, StringBuilder text) {
		for (Control control : parent.getChildren()) {
			if (control instanceof Label) {
				text.append(((Label) control).getText()).append('|');
			} else if (control instanceof Composite) {
				labels((Composite) control, text);
			}
		}
	}

	@Test
	public void dialogsFollowThePhoneAndCancelAborts() throws Exception {
		mNotes.getOperator().add(note("A"));
		phoneNote("b", "B");
		final boolean[] enabled = new boolean[3];
		when(LanguageManager.SyncDeviceSelectDialog_SELECT_SYNC_DATA_FLOW, new Answer() {
			public void answer(Shell dialog) {
				enabled[0] = button(dialog, LanguageManager.SYNC_PC_WITH_PHONE).isEnabled();
				enabled[1] = button(dialog, LanguageManager.SYNC_SELECT_START_SYNC).isEnabled();
				enabled[2] = button(dialog, LanguageManager.SYNC_SELECT_ADVANCED).isEnabled();
				dialog.close();
			}
		});
		assertTrue(sync(7, "./note").isEmpty());
		assertEquals(true, mEnd[0]);
		assertFalse(enabled[0] || enabled[1] || enabled[2]);

		OdsStatus.setDeviceConnected(true);
		when(LanguageManager.SyncDeviceSelectDialog_SELECT_SYNC_DATA_FLOW, new Answer() {
			public void answer(Shell dialog) {
				enabled[0] = button(dialog, LanguageManager.SYNC_PC_WITH_PHONE).isEnabled();
				enabled[1] = button(dialog, LanguageManager.SYNC_SELECT_START_SYNC).isEnabled();
				press(dialog, LanguageManager.SYNC_PC_WITH_PHONE);
				when(LanguageManager.SELECT_SYNC_MODE, new Answer() {
					public void answer(Shell modes) {
						press(modes, LanguageManager.SyncModeSelectDialog_MERGE_SYNC);
						press(modes, LanguageManager.SYNC_SELECT_CANCEL);
					}
				});
				press(dialog, LanguageManager.SYNC_SELECT_ADVANCED);
			}
		});
		assertTrue(sync(7, "./note").isEmpty());
		assertEquals(true, mEnd[0]);
		assertEquals(1, mEnd[1]);
		assertTrue(enabled[0] && enabled[1]);
		assertNotes("[A]", "[B]");
	}
}
