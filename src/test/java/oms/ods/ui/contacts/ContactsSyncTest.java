package oms.ods.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import oms.mapi.MapiOperator;
import oms.mapi.OutlookContactItem;
import oms.ods.GlobalSettings;
import oms.ods.language.LanguageManager;
import oms.ods.obex.client.PhoneStandInProcess;
import oms.ods.res.Res;
import oms.ods.staus.OdsStatus;
import oms.ods.syncml.StorePath;
import oms.ods.syncml.SyncLog;
import oms.ods.syncml.datastore.contacts.ContactStructure;
import oms.ods.syncml.datastore.contacts.ContactsOperator;
import oms.ods.syncml.db.DatabaseOperator;
import oms.ods.ui.layout.cmcc.CmccMainFrameLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Syncs the contacts from the Contacts page's own tool bar with the phone and Outlook stand-ins,
 * answering the dialogs as a user would.
 */
public class ContactsSyncTest {

	private Display mDisplay;
	private Shell mShell;
	private ContactsPanel mPanel;
	/**
	 * The Outlook store. Folder "10" beneath it holds contacts, one properties file per item.
	 */
	private File mOutlook;

	@Before
	public void setUp() throws Exception {
		DatabaseOperator.instance().close();
		StorePath.setUserDataPath("data_path=" + Files.createTempDirectory("odscontactsync"));
		mOutlook = Files.createTempDirectory("odsoutlook").toFile();
		System.setProperty(MapiOperator.DIR_PROPERTY, mOutlook.getPath());
		// Outlook's presence is checked again after the property changes, in setUp and in
		// tearDown.
		OdsStatus.checkOutlook();
		// Set before the panel is built.
		GlobalSettings.setNameOrder(GlobalSettings.NAME_ORDER_FIRST_NAME_FIRST);
		mDisplay = Display.getDefault();
		Res.initial(mDisplay, "bin/res/drawable/");
		mShell = new Shell(mDisplay);
		mPanel = new ContactsPanel(mShell, SWT.NONE, new CmccMainFrameLayout());
	}

	@After
	public void tearDown() {
		mShell.dispose();
		System.clearProperty(MapiOperator.DIR_PROPERTY);
		OdsStatus.checkOutlook();
		OdsStatus.setDeviceConnected(false);
		DatabaseOperator.instance().close();
	}

	private static ContactStructure contact(String first, String last, boolean blocked) {
		ContactStructure contact = new ContactStructure();
		contact.setFirstName(first);
		contact.setLastName(last);
		contact.setDisplayName(first + " " + last);
		contact.setBlocked(blocked);
		return contact;
	}

	/** Answers the dialog titled title once it is up. */
	private void when(final String title, final Consumer<Shell> answer) {
		// Unlike ContactsPanelTest.when, this keeps polling every 100 ms with no limit until the
		// title shows. Only press's 60-second loop bounds the wait.
		mDisplay.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : mDisplay.getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						answer.accept(shell);
						return;
					}
				}
				mDisplay.timerExec(100, this);
			}
		});
	}

	/**
	 * Presses the tool bar's item, and Start in the sync dialog of the two sync items; returns the
	 * labels of the dialog titled title that ends it.
	 */
	private String press(int item, String title) {
		// Stays empty until the result dialog is read. A non-empty value ends press's loop.
		final StringBuilder labels = new StringBuilder();
		// Only the two sync items, 0 and 1, open the select-device dialog whose Start button
		// begins the run.
		if (item < 2) {
			when(LanguageManager.SELECT_DEVICE_SHELL_TITLE,
					dialog -> ContactsPanelTest.press(dialog, LanguageManager.SYNC_SELECT_START_SYNC));
		}
		// Collects every Label's text, each followed by '|', then closes the dialog.
		when(title, dialog -> {
			for (Label label : ContactsPanelTest.find(dialog, Label.class)) {
				labels.append(label.getText()).append('|');
			}
			dialog.close();
		});
		ContactsPanelTest.find(mPanel, ContactsTopPanel.class).get(0).syncBar.getItem(item)
				.notifyListeners(SWT.Selection, null);
		// Runs the display loop so the timers fire. It gives up after 60 s and then returns an
		// empty string.
		long end = System.currentTimeMillis() + 60000;
		while (labels.length() == 0 && System.currentTimeMillis() < end) {
			if (!mDisplay.readAndDispatch()) {
				mDisplay.sleep();
			}
		}
		return labels.toString();
	}

	/**
	 * Column 1 of each row in table order, formatted like "[Ann Lee, Bob Smith]".
	 */
	private String list() {
		List<String> names = new ArrayList<String>();
		Table table = ContactsPanelTest.find(mPanel, Table.class).get(0);
		for (int i = 0; i < table.getItemCount(); i++) {
			names.add(table.getItem(i).getText(1));
		}
		return names.toString();
	}

	private static void write(File file, String vCard) throws Exception {
		file.getParentFile().mkdirs();
		// '|' marks line ends, so "BEGIN:VCARD|END:VCARD|" is written as
		// "BEGIN:VCARD\r\nEND:VCARD\r\n".
		Files.write(file.toPath(), vCard.replace("|", "\r\n").getBytes("UTF-8"));
	}

	private static String read(File dir) throws Exception {
		List<String> items = new ArrayList<String>();
		// listFiles gives no fixed order, so callers only use contains on the joined text.
		for (File file : dir.listFiles()) {
			items.add(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		}
		return items.toString();
	}

	@Test
	public void contactsMeetOnThePhoneAndEditsCross() throws Exception {
		File phone = Files.createTempDirectory("odsphone").toFile();
		Process standIn = PhoneStandInProcess.start(phone);
		try {
			// Marks the phone as connected; tearDown clears this flag.
			OdsStatus.setDeviceConnected(true);
			// The returned id is kept so the later update edits this same contact.
			int ann = ContactsOperator.instance().add(contact("Ann", "Lee", false));
			ContactsOperator.instance().add(contact("Carl", "Fleet", true));
			// The phone's Ann pairs with the suite's on the first sync; Bob has no FN.
			write(new File(phone, "sync/contact/ann"), "BEGIN:VCARD|N:Lee;Ann|FN:Ann Lee|END:VCARD|");
			File bob = new File(phone, "sync/contact/bob");
			// Bob has no FN line, yet the list expects "Bob Smith", taken from the N line.
			write(bob, "BEGIN:VCARD|VERSION:2.1|N:Smith;Bob|END:VCARD|");
			String log = press(0, LanguageManager.SyncLogDialog_TITLE);
			assertTrue(log, log.contains(LanguageManager.SyncLogDialog_ENDED));
			assertEquals("[Ann Lee, Bob Smith, Carl Fleet]", list());
			String items = read(new File(phone, "sync/contact"));
			// Three files: the phone's Ann was paired with the local one rather than copied, and
			// Carl was sent to the phone.
			assertEquals(items, 3, new File(phone, "sync/contact").list().length);
			// Carl was added blocked, so his card carries X-BLOCKED:1 and UTF-8 charset
			// parameters.
			assertTrue(items, items.contains("N;CHARSET=UTF-8:Fleet;Carl\r\nFN;CHARSET=UTF-8:Carl Fleet"
					+ "\r\nX-BLOCKED:1\r\n"));

			// Edits on both sides between runs: the phone renames Bob to Rob and blocks him, and
			// the store renames Ann to Anna.
			write(bob, "BEGIN:VCARD|N:Smith;Rob|X-BLOCKED:1|END:VCARD|");
			ContactsOperator.instance().update(ann, contact("Anna", "Lee", false));
			press(0, LanguageManager.SyncLogDialog_TITLE);
			assertEquals("[Anna Lee, Carl Fleet, Rob Smith]", list());
			// Index 2 is expected to be Rob Smith, matching the list order shown above.
			assertTrue(ContactsOperator.instance().loadAll()[2].getBlocked());
			assertTrue(read(new File(phone, "sync/contact")).contains("FN;CHARSET=UTF-8:Anna Lee"));
		} finally {
			PhoneStandInProcess.stop(standIn);
		}
	}

	@Test
	public void contactsMeetInOutlookAndTheLogShowsTheRunAgain() throws Exception {
		ContactsOperator.instance().add(contact("Carl", "Fleet", true));
		MapiOperator folder = new MapiOperator();
		folder.init();
		folder.openFolder(10);
		OutlookContactItem dan = new OutlookContactItem();
		dan.firstName = "Dan";
		dan.lastName = "Ray";
		dan.fullName = "Ray Dan";
		folder.saveItem(null, dan);
		String log = press(1, LanguageManager.SyncLogDialog_TITLE);
		assertTrue(log, log.contains(LanguageManager.SyncLogDialog_OUTLOOK));
		// "Ray Dan" is kept as Outlook's fullName, not recomposed in first-name-first order, which
		// would give "Dan Ray".
		assertEquals("[Carl Fleet, Ray Dan]", list());
		assertFalse(ContactsOperator.instance().loadAll()[1].getBlocked());
		// Carl was written into Outlook's contacts folder as a properties file.
		String items = read(new File(mOutlook, "10"));
		assertTrue(items, items.contains("firstName=Carl") && items.contains("fullName=Carl Fleet"));

		// Item 2 opens the log of the last run, which must match the log shown when that run
		// ended.
		assertEquals(log, press(2, LanguageManager.SyncLogDialog_TITLE));
	}

	@Test
	public void syncLogSaysWhenContactsNeverSynced() throws Exception {
		// Stores only a notes log, so there is no log for contacts.
		SyncLog notes = new SyncLog();
		notes.sourceUri = "./note";
		notes.insert(DatabaseOperator.instance().getConn());
		// The missing-log message is a dialog titled CONTACTS, not the sync log window.
		String message = press(2, LanguageManager.CONTACTS);
		assertTrue(message, message.contains(LanguageManager.CONTACT_SYNC_LOG_NONE));
	}
}
