/*
 * Builds a NotesPanel over a fresh temporary store and drives it, together with its edit dialog,
 * through widget events. Before each action that opens a dialog, answer schedules a timer that
 * finds the dialog by title and responds. pump then runs the event loop for 300 ms so that queued
 * list reloads reach the table. mFailure collects a dialog that never appeared or an error from
 * the background thread, and tests assert it stays null. resetNotesOperator clears the operator's
 * cached instance around each test, so the next test opens its own connection.
 */
package oms.ods.ui.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oms.android.vdata.note.NoteStructure;
import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.syncml.StorePath;
import oms.ods.syncml.datastore.notes.NotesOperator;
import oms.ods.syncml.db.DatabaseOperator;
import oms.ods.ui.ODSButton;
import oms.ods.ui.layout.cmcc.CmccMainFrameLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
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
 * Drives the notes page and EditNoteDlg through their widgets, answering each dialog as a user
 * would once it shows.
 */
public class NotesPanelTest {

	/**
	 * Callback given the dialog shell that answer finds.
	 */
	interface Answer {
		void on(Shell dialog);
	}

	private Display mDisplay;
	private Shell mShell;
	private Table mTable;
	private StyledText mDetails;
	private NotesSyncPanel mSyncPanel;
	private NotesMiddlePanel mMiddlePanel;
	private NotesTableHeader mHeader;
	/**
	 * Set when an answered dialog never appears, or when the background add throws.
	 */
	private String mFailure;

	@Before
	public void setUp() throws Exception {
		DatabaseOperator.instance().close();
		// Cleared before the new store path is set, so the operator is rebuilt over the new store.
		resetNotesOperator();
		StorePath.setUserDataPath("data_path=" + Files.createTempDirectory("odsnotesui"));
		mDisplay = Display.getDefault();
		Res.initial(mDisplay, "bin/res/drawable/");
		mShell = new Shell(mDisplay);
		mShell.setLayout(new FillLayout());
		NotesPanel panel = new NotesPanel(mShell, SWT.NONE, new CmccMainFrameLayout());
		// Only direct children are checked; a field stays null if its widget is nested deeper.
		for (Control child : panel.getChildren()) {
			if (child instanceof Table) mTable = (Table) child;
			if (child instanceof StyledText) mDetails = (StyledText) child;
			if (child instanceof NotesSyncPanel) mSyncPanel = (NotesSyncPanel) child;
			if (child instanceof NotesMiddlePanel) mMiddlePanel = (NotesMiddlePanel) child;
			if (child instanceof NotesTableHeader) mHeader = (NotesTableHeader) child;
		}
		mShell.setSize(900, 700);
		mShell.open();
	}

	@After
	public void tearDown() throws Exception {
		mShell.dispose();
		DatabaseOperator.instance().close();
		resetNotesOperator();
	}

	/** The operator caches its connection; the next test class gets one of its own. */
	public static void resetNotesOperator() throws Exception {
		// Reflection on the private static mInstance field; renaming that field makes this throw
		// NoSuchFieldException.
		Field instance = NotesOperator.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void createEditAndDeleteNotes() throws Exception {
		createNote("Shop", "milk");
		createNote("Call", "Bob");
		assertEquals(2, mTable.getItemCount());
		select("Shop");
		// The details show the title, a blank line, then the body.
		assertEquals("Shop\n\nmilk", mDetails.getText());
		// Only checks that column 2 has some text for the new note.
		assertTrue(mTable.getItem(row("Shop")).getText(2).length() > 0);

		answer(LanguageManager.NOTE_WINDOW_EDIT, new Answer() {
			public void on(Shell dialog) {
				texts(dialog).get(0).setText("Shopping");
				texts(dialog).get(1).setText("milk, eggs");
				click(dialog, LanguageManager.NOTE_OK);
			}
		});
		// Pressing edit acts on the note selected above, and pump lets the reload reach the table.
		press(mMiddlePanel.editButton);
		pump();
		assertEquals("Shopping\n\nmilk, eggs", mDetails.getText());
		// The old title no longer appears in any row.
		assertEquals(-1, row("Shop"));

		// The Yes answer is scheduled before the delete that opens the confirmation.
		confirmDelete();
		press(mMiddlePanel.deleteButton);
		pump();
		assertEquals(1, mTable.getItemCount());
		assertEquals(0, row("Call"));

		createNote("Pay", "rent");
		// MouseUp on the header's check label selects every row, so the details show the count of
		// the two notes left.
		mHeader.checkLabel.notifyListeners(SWT.MouseUp, new Event());
		assertEquals("2 " + LanguageManager.NOTE_MULTI_SELECTION_DESC, mDetails.getText());
		confirmDelete();
		Event key = new Event();
		key.keyCode = SWT.DEL;
		// Delete on the table removes the selection after the same confirmation.
		mTable.notifyListeners(SWT.KeyDown, key);
		pump();
		assertEquals(0, mTable.getItemCount());
		assertEquals(0, NotesOperator.instance().loadAll().length);
		assertNull(mFailure);
	}

	@Test
	public void emptyTitleIsRefusedAndTheDialogStaysOpen() {
		// Collects the text of every label in the warning.
		final List<String> warning = new ArrayList<String>();
		answer(LanguageManager.NOTE_WINDOW_NEW, new Answer() {
			public void on(Shell dialog) {
				answer(LanguageManager.NOTE, new Answer() {
					public void on(Shell message) {
						for (Control label : all(message, Label.class)) {
							warning.add(((Label) label).getText());
						}
						// Scheduled before the warning is dismissed, so it is already polling when
						// the editor, still open, becomes the answerable shell again.
						answer(LanguageManager.NOTE_WINDOW_NEW, new Answer() {
							public void on(Shell stillOpen) {
								texts(stillOpen).get(0).setText("Later");
								click(stillOpen, LanguageManager.NOTE_OK);
							}
						});
						click(message, LanguageManager.NOTE_OK);
					}
				});
				// Only the body is filled, leaving the title empty.
				texts(dialog).get(1).setText("no title");
				click(dialog, LanguageManager.NOTE_OK);
			}
		});
		press(mSyncPanel.newButton);
		pump();
		assertNull(mFailure);
		assertTrue(warning.contains(LanguageManager.NOTE_ERROR_TITLE_EMPTY));
		// Only one note exists, so the refused attempt saved nothing.
		assertEquals(1, mTable.getItemCount());
		select("Later");
		assertEquals("Later\n\nno title", mDetails.getText());
	}

	@Test
	public void listFollowsNoticesFromOtherThreads() throws Exception {
		// Adds a note off the UI thread; the table is expected to pick it up through the display.
		Thread sync = new Thread() {
			public void run() {
				try {
					NoteStructure note = new NoteStructure();
					note.setSummary("From phone");
					NotesOperator.instance().add(note);
				} catch (Exception e) {
					mFailure = e.toString();
				}
			}
		};
		sync.start();
		sync.join();
		// Up to 30 pumps of 300 ms each, about 9 s, stopping as soon as the row shows.
		for (int i = 0; i < 30 && row("From phone") < 0; i++) {
			pump();
		}
		assertNull(mFailure);
		assertEquals(0, row("From phone"));
	}

	private void createNote(final String title, final String body) {
		answer(LanguageManager.NOTE_WINDOW_NEW, new Answer() {
			public void on(Shell dialog) {
				texts(dialog).get(0).setText(title);
				texts(dialog).get(1).setText(body);
				click(dialog, LanguageManager.NOTE_OK);
			}
		});
		press(mSyncPanel.newButton);
		pump();
	}

	private void confirmDelete() {
		answer(LanguageManager.NOTE_DELETE_CONFIRM, new Answer() {
			public void on(Shell dialog) {
				click(dialog, LanguageManager.Label_Yes);
			}
		});
	}

	/**
	 * Matches column 1 exactly; returns -1 when no row matches.
	 */
	private int row(String summary) {
		for (int i = 0; i < mTable.getItemCount(); i++) {
			if (mTable.getItem(i).getText(1).equals(summary)) return i;
		}
		return -1;
	}

	private void select(String summary) {
		mTable.setSelection(row(summary));
		mTable.notifyListeners(SWT.Selection, new Event());
	}

	private static void press(ODSButton button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Handles the queued reloads. */
	private void pump() {
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			if (!mDisplay.readAndDispatch()) mDisplay.sleep();
		}
	}

	/**
	 * Runs answer on the shell titled title once it shows; after 10 seconds without it, every
	 * dialog is closed and the test fails.
	 */
	private void answer(final String title, final Answer answer) {
		// The 10-second deadline counts from scheduling, not from the first check.
		final long end = System.currentTimeMillis() + 10000;
		mDisplay.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : mDisplay.getShells()) {
					// The main shell is skipped even if its title matches.
					if (shell != mShell && shell.isVisible() && title.equals(shell.getText())) {
						answer.on(shell);
						return;
					}
				}
				if (System.currentTimeMillis() < end) {
					mDisplay.timerExec(50, this);
					return;
				}
				mFailure = "no dialog " + title;
				for (Shell shell : mDisplay.getShells()) {
					if (shell != mShell) shell.dispose();
				}
			}
		});
	}

	private static List<Text> texts(Shell dialog) {
		List<Text> texts = new ArrayList<Text>();
		for (Control text : all(dialog, Text.class)) texts.add((Text) text);
		return texts;
	}

	/**
	 * Does nothing when no button carries the label.
	 */
	private static void click(Shell dialog, String label) {
		for (Control button : all(dialog, Button.class)) {
			if (label.equals(((Button) button).getText())) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
	}

	/**
	 * Depth-first preorder over descendants, excluding parent itself, so get(0) from texts is the
	 * title field and get(1) the body, as the tests use them.
	 */
	private static List<Control> all(Composite parent, Class<?> type) {
		List<Control> found = new ArrayList<Control>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) found.add(child);
			if (child instanceof Composite) found.addAll(all((Composite) child, type));
		}
		return found;
	}
}
