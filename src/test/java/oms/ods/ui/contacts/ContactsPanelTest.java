/*
 * Builds a ContactsPanel in a shell over a fresh temporary data store and drives it by sending
 * Selection and FocusOut events straight to its widgets. A click that opens a modal dialog does
 * not return until that dialog's event loop ends, so each test first schedules an answer with
 * when. Its timer polls the display's shells, records each answered title in mDone, and stores any
 * throwable in mFailure for click to rethrow. The tests cover composing the display name in both
 * name orders, the blocked box, search, delete confirmation and how the details text follows the
 * selection.
 */
package oms.ods.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oms.ods.GlobalSettings;
import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.syncml.StorePath;
import oms.ods.syncml.datastore.contacts.ContactStructure;
import oms.ods.syncml.datastore.contacts.ContactsOperator;
import oms.ods.syncml.db.DatabaseOperator;
import oms.ods.ui.contacts.editor.NameArea;
import oms.ods.ui.layout.cmcc.CmccMainFrameLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the Contacts page and its editor through their own widgets. Modal dialogs are answered
 * from timers that run inside their event loops.
 */
public class ContactsPanelTest {

	/**
	 * Callback run on the dialog shell that when finds.
	 */
	private interface ShellAction {
		void run(Shell shell);
	}

	private Display mDisplay;
	private Shell mShell;
	private ContactsPanel mPanel;
	private Table mTable;
	private ContactsTopPanel mTop;
	/**
	 * Titles of dialogs whose action finished without throwing, in the order they finished. Tests
	 * count these entries to prove every expected dialog appeared.
	 */
	private List<String> mDone = new ArrayList<String>();
	/**
	 * Rethrown by click in the test method once the blocking selection returns.
	 */
	private Throwable mFailure;

	@Before
	public void setUp() throws Exception {
		// Drops any connection from an earlier test before the store moves to a new empty folder,
		// so each test starts with no contacts.
		DatabaseOperator.instance().close();
		StorePath.setUserDataPath("data_path=" + Files.createTempDirectory("odscontacts"));
		mDisplay = Display.getDefault();
		// The drawable folder is resolved against the working directory.
		Res.initial(mDisplay, "bin/res/drawable/");
		mShell = new Shell(mDisplay);
		mShell.setLayout(new FillLayout());
		mShell.setSize(800, 600);
	}

	@After
	public void tearDown() {
		mShell.dispose();
		DatabaseOperator.instance().close();
	}

	/**
	 * Both settings are set before the panel and its editors are built, and the tests expect the
	 * editor to follow them.
	 */
	private void openPanel(int nameOrder, boolean hasBlockName) {
		GlobalSettings.setNameOrder(nameOrder);
		GlobalSettings.setHasBlockName(hasBlockName);
		mPanel = new ContactsPanel(mShell, SWT.NONE, new CmccMainFrameLayout());
		// The first Table found depth-first is the contact list, and the first ContactsTopPanel
		// holds the new, edit, delete and sync controls.
		mTable = find(mPanel, Table.class).get(0);
		mTop = find(mPanel, ContactsTopPanel.class).get(0);
		mShell.open();
	}

	/**
	 * Depth-first preorder search that includes control itself, so results follow widget creation
	 * order. Tests rely on that order when they index texts[0..2] or take the first Button. It is
	 * package-private so ContactsSyncTest can reuse it.
	 */
	static <T> List<T> find(Control control, Class<T> type) {
		List<T> result = new ArrayList<T>();
		if (type.isInstance(control)) {
			result.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				result.addAll(find(child, type));
			}
		}
		return result;
	}

	/**
	 * Clicks, then fails with what failed in a dialog the click opened.
	 */
	private void click(Widget widget) throws Throwable {
		// notifyListeners runs the listeners synchronously. If one opens a modal dialog, this line
		// blocks inside that dialog's loop, which is where the when timers run.
		widget.notifyListeners(SWT.Selection, new Event());
		if (mFailure != null) {
			throw mFailure;
		}
	}

	/**
	 * Selects the first button, depth-first, whose text equals text exactly. Inside a when action,
	 * the AssertionError for a missing button becomes mFailure.
	 */
	static void press(Shell shell, String text) {
		for (Button button : find(shell, Button.class)) {
			if (text.equals(button.getText())) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Runs action on the shell titled title as soon as it shows, within five seconds. A failure
	 * is kept for click and closes the dialogs, so that their event loops end.
	 */
	private void when(final String title, final ShellAction action) {
		// The first check runs after 50 ms. mTries is decremented before it is tested, so at most
		// 100 checks run, about five seconds: after the 100th, --mTries gives 0 and polling stops.
		mDisplay.timerExec(50, new Runnable() {
			private int mTries = 100;

			public void run() {
				for (Shell shell : mDisplay.getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						try {
							action.run(shell);
							// Nested answers finish first. The editor's OK blocks until the inner
							// warning is answered, so mDone becomes [CONTACTS, NEW].
							mDone.add(title);
						} catch (Throwable t) {
							mFailure = t;
							// Disposing every dialog ends its modal loop, so the blocked click
							// returns and can rethrow.
							for (Shell dialog : mDisplay.getShells()) {
								if (dialog != mShell) {
									dialog.dispose();
								}
							}
						}
						// Each when answers one shell once and then stops polling.
						return;
					}
				}
				if (--mTries > 0) {
					mDisplay.timerExec(50, this);
				}
			}
		});
	}

	/**
	 * Types into a name field and leaves it, which composes the display name.
	 */
	private static void type(Text text, String value) {
		text.setText(value);
		// setText alone fires no focus event, so FocusOut is sent directly to trigger the
		// composition.
		text.notifyListeners(SWT.FocusOut, new Event());
	}

	private String details() {
		return find(mPanel, StyledText.class).get(0).getText();
	}

	/**
	 * A programmatic setSelection notifies no listeners in SWT, so the Selection event is sent by
	 * hand.
	 */
	private void select(int row) {
		mTable.setSelection(row);
		mTable.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void addsAndEditsContactsLastNameFirst() throws Throwable {
		openPanel(GlobalSettings.NAME_ORDER_LAST_NAME_FIRST, true);
		when(LanguageManager.CONTACT_EDITOR_WINDOW_NEW, new ShellAction() {
			public void run(Shell shell) {
				// Without a first or last name the warning shows and the editor stays open.
				when(LanguageManager.CONTACTS, new ShellAction() {
					public void run(Shell warning) {
						press(warning, LanguageManager.LABEL_OK);
					}
				});
				// With both names empty, OK opens the CONTACTS warning. press blocks until the
				// nested answer closes it, and only then does the check that the editor is still
				// open run.
				press(shell, LanguageManager.LABEL_OK);
				assertFalse(shell.isDisposed());
				// In last-name-first order, texts[0] is the last name, texts[1] the first name and
				// texts[2] the display name, which is built as texts[0] + " " + texts[1].
				Text[] texts = find(shell, Text.class).toArray(new Text[0]);
				type(texts[0], "Lee");
				assertEquals("Lee", texts[2].getText());
				type(texts[1], "Ann");
				assertEquals("Lee Ann", texts[2].getText());
				press(shell, LanguageManager.LABEL_OK);
			}
		});
		click(mTop.newButton);
		// Two entries here: the warning and the editor.
		assertEquals(2, mDone.size());

		when(LanguageManager.CONTACT_EDITOR_WINDOW_NEW, new ShellAction() {
			public void run(Shell shell) {
				Text[] texts = find(shell, Text.class).toArray(new Text[0]);
				// Typing the first name before the last name still gives "Smith Bob", because the
				// display name follows field order, not typing order.
				type(texts[1], "Bob");
				type(texts[0], "Smith");
				assertEquals("Smith Bob", texts[2].getText());
				press(shell, LanguageManager.LABEL_OK);
			}
		});
		click(mTop.newButton);
		assertEquals(2, mTable.getItemCount());
		assertEquals("Lee Ann", mTable.getItem(0).getText(1));
		assertEquals("Smith Bob", mTable.getItem(1).getText(1));

		// Selects row 0 so that the edit button opens "Lee Ann".
		select(0);
		when(LanguageManager.CONTACT_EDITOR_WINDOW_EDIT, new ShellAction() {
			public void run(Shell shell) {
				Text[] texts = find(shell, Text.class).toArray(new Text[0]);
				assertEquals("Lee", texts[0].getText());
				assertEquals("Ann", texts[1].getText());
				assertEquals("Lee Ann", texts[2].getText());
				type(texts[1], "Anna");
				assertEquals("Lee Anna", texts[2].getText());
				// With hasBlockName true, the first button in the editor is the blocked check box.
				// setSelection fires nothing, so the test relies on its state being read when OK
				// is pressed.
				Button blocked = find(shell, Button.class).get(0);
				assertEquals(LanguageManager.CONTACT_EDITOR_BLOCKED, blocked.getText());
				blocked.setSelection(true);
				press(shell, LanguageManager.LABEL_OK);
			}
		});
		click(mTop.editButton);
		// Four entries in order: CONTACTS, NEW, NEW, EDIT.
		assertEquals(4, mDone.size());
		assertEquals("Lee Anna", mTable.getItem(0).getText(1));
		assertEquals("Smith Bob", mTable.getItem(1).getText(1));
		assertTrue(ContactsOperator.instance().loadAll()[0].getBlocked());
		// The edited contact stays selected and its details follow the edit.
		assertTrue(details(), details().contains("First name: Anna"));
		assertTrue(details(), details().contains("Blocked: Yes"));
	}

	@Test
	public void composesFirstNameFirstWithoutBlockedBox() throws Throwable {
		// In first-name-first order, texts[0] is the first name and texts[1] the last name.
		openPanel(GlobalSettings.NAME_ORDER_FIRST_NAME_FIRST, false);
		when(LanguageManager.CONTACT_EDITOR_WINDOW_NEW, new ShellAction() {
			public void run(Shell shell) {
				NameArea area = find(shell, NameArea.class).get(0);
				// With hasBlockName false, the name area has no check box at all.
				assertTrue(find(area, Button.class).isEmpty());
				Text[] texts = find(area, Text.class).toArray(new Text[0]);
				type(texts[0], "Ann");
				type(texts[1], "Lee");
				assertEquals("Ann Lee", texts[2].getText());
				// Emptying one name leaves the other alone as the display name.
				type(texts[0], "");
				assertEquals("Lee", texts[2].getText());
				type(texts[0], "Ann");
				press(shell, LanguageManager.LABEL_OK);
			}
		});
		click(mTop.newButton);
		assertEquals(1, mDone.size());
		select(0);
		assertEquals("Ann Lee", mTable.getItem(0).getText(1));
		assertTrue(details(), details().contains("Last name: Lee"));
		assertFalse(details(), details().contains(LanguageManager.CONTACT_EDITOR_BLOCKED));
	}

	/**
	 * Writes straight to the store without the UI. Called before openPanel, so the panel finds
	 * these contacts when it loads.
	 */
	private static void add(String first, String last) throws Exception {
		ContactStructure contact = new ContactStructure();
		contact.setFirstName(first);
		contact.setLastName(last);
		contact.setDisplayName(first + " " + last);
		ContactsOperator.instance().add(contact);
	}

	@Test
	public void searchesDeletesAndFollowsSelection() throws Throwable {
		add("Ann", "Lee");
		add("Bob", "Smith");
		add("Carl", "Fleet");
		openPanel(GlobalSettings.NAME_ORDER_FIRST_NAME_FIRST, true);
		assertEquals(3, mTable.getItemCount());
		select(1);
		assertTrue(details(), details().contains("Display name: Bob Smith"));
		assertTrue(details(), details().contains("Blocked: No"));
		mTable.selectAll();
		mTable.notifyListeners(SWT.Selection, new Event());
		// With three rows selected, the details show a count instead of one contact.
		assertEquals("3 " + LanguageManager.NOTE_MULTI_SELECTION_DESC, details());

		// Both "Lee" and "Fleet" contain "lee", so the filter ignores case and matches substrings.
		// Only "Bob Smith" is dropped.
		mPanel.getSearchProvider().search("LEE");
		assertEquals(2, mTable.getItemCount());
		assertEquals("Ann Lee", mTable.getItem(0).getText(1));
		assertEquals("Carl Fleet", mTable.getItem(1).getText(1));
		// An empty query restores the full list.
		mPanel.getSearchProvider().search("");
		assertEquals(3, mTable.getItemCount());

		select(0);
		ShellAction no = new ShellAction() {
			public void run(Shell shell) {
				press(shell, LanguageManager.Label_No);
			}
		};
		when(LanguageManager.CONTACT_DELETE_CONFIRM, no);
		// After No, nothing is deleted.
		click(mTop.deleteButton);
		assertEquals(3, mTable.getItemCount());
		when(LanguageManager.CONTACT_DELETE_CONFIRM, new ShellAction() {
			public void run(Shell shell) {
				press(shell, LanguageManager.Label_Yes);
			}
		});
		click(mTop.deleteButton);
		// Two entries: one for each confirmation, No and Yes.
		assertEquals(2, mDone.size());
		assertEquals(2, mTable.getItemCount());
		assertEquals("Bob Smith", mTable.getItem(0).getText(1));
		assertEquals(2, ContactsOperator.instance().loadAll().length);
		// Deleting the selected row leaves no selection, so the details are empty.
		assertEquals("", details());
	}
}
