package oms.ods.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oms.ods.language.LanguageManager;
import oms.ods.obex.client.PhoneStandInProcess;
import oms.ods.syncml.StorePath;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the backup wizard, opened the way the program opens it, against the phone stand-in.
 */
public class BackupWizardTest {

	/**
	 * Works like Runnable but may throw checked exceptions, so driver code can sleep and assert
	 * directly.
	 */
	interface Step {
		void run() throws Exception;
	}

	private File mPhone;
	private Process mStandIn;
	private Display mDisplay;
	private Shell mShell;
	/**
	 * Set by the driver thread from the wizard shell's data and read from both threads.
	 */
	private WizardDialog mDialog;

	@Before
	public void setUp() throws Exception {
		mPhone = Files.createTempDirectory("phone").toFile();
		seed("contacts/1.vcf", "BEGIN:VCARD\nFN:Ann\nEND:VCARD\n");
		seed("contacts/2.vcf", "BEGIN:VCARD\nFN:Bob\nEND:VCARD\n");
		seed("messages/m1", "hello");
		seed("notes/a.txt", "a note");
		StorePath.setUserDataPath("data_path=" + Files.createTempDirectory("odsdata"));
		mStandIn = PhoneStandInProcess.start(mPhone);
		mDisplay = Display.getDefault();
		mShell = new Shell(mDisplay);
	}

	@After
	public void tearDown() throws Exception {
		PhoneStandInProcess.stop(mStandIn);
		mShell.dispose();
	}

	private void seed(String path, String text) throws Exception {
		// Entries are stored under backup/ in the phone folder; the zip check reads them back from
		// the same place.
		File file = new File(mPhone, "backup/" + path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	/**
	 * Opens the wizard with ObexClientBackup.DoBackup on this (the UI) thread while driver runs
	 * on another one, reaching the widgets through ui(); the dialog is closed after driver, or by
	 * a timer when it is stuck.
	 */
	private void runWizard(final Step driver) throws Throwable {
		final Throwable[] failure = new Throwable[1];
		mDialog = null;
		Thread thread = new Thread(() -> {
			try {
				// Polls up to 100 times, 100 ms apart (about 10 seconds), for the first child
				// shell of mShell, whose data is the WizardDialog. If it never appears, driver
				// runs with mDialog null.
				for (int i = 0; i < 100 && mDialog == null; i++) {
					Thread.sleep(100);
					ui(() -> mDialog = (WizardDialog) (mShell.getShells().length > 0 ? mShell.getShells()[0].getData() : null));
				}
				driver.run();
			} catch (Throwable e) {
				failure[0] = e;
			} finally {
				// Closing in finally lets the modal DoBackup return even when the driver failed.
				ui(() -> mDialog != null && mDialog.close());
			}
		});
		// If the driver hangs, this closes the dialog on the UI thread after 60 seconds;
		// timerExec(-1) cancels it once the driver is done.
		Runnable stuck = () -> mDialog.close();
		mDisplay.timerExec(60000, stuck);
		thread.start();
		// DoBackup blocks while the wizard is open and dispatches events there, which is where the
		// driver's syncExec calls run.
		new ObexClientBackup(mShell).DoBackup();
		// Keeps dispatching after the dialog closes so the driver's last syncExec, the close in
		// finally, can run and the thread can end.
		while (thread.isAlive()) {
			if (!mDisplay.readAndDispatch()) {
				// With no event waiting, this waits briefly on the thread instead of spinning.
				thread.join(20);
			}
		}
		mDisplay.timerExec(-1, stuck);
		// The driver's failure is rethrown on the test thread so JUnit reports it.
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	private <T> T ui(final Callable<T> call) {
		// A list carries the result because the lambda cannot assign a captured local; a null
		// result is still added as an element.
		final List<T> result = new ArrayList<T>();
		final RuntimeException[] failure = new RuntimeException[1];
		mDisplay.syncExec(() -> {
			try {
				result.add(call.call());
			} catch (Exception e) {
				// Wraps checked exceptions so they leave syncExec and are thrown again on the
				// calling thread.
				failure[0] = new RuntimeException(e);
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return result.get(0);
	}

	private String description() {
		return ui(() -> mDialog.getCurrentPage().getDescription());
	}

	/**
	 * Returns the first control of the given type, depth first, whose text equals text; a null
	 * text matches any control. Text is read through a Button cast, so a non-null text works only
	 * with type Button.
	 */
	private <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private Button button(String label) {
		return find(mDialog.getShell(), Button.class, label);
	}

	/** Checks or unchecks item the way a click on its box does. */
	private void check(TreeItem item, boolean checked) {
		item.setChecked(checked);
		Event event = new Event();
		event.item = item;
		// SWT.CHECK in detail marks the event as a checkbox toggle rather than a plain selection.
		event.detail = SWT.CHECK;
		item.getParent().notifyListeners(SWT.Selection, event);
	}

	/**
	 * Matches only direct children by column 0 text, and throws AssertionError naming the id when
	 * none matches.
	 */
	private static TreeItem child(TreeItem parent, String id) {
		for (TreeItem item : parent.getItems()) {
			if (item.getText(0).equals(id)) {
				return item;
			}
		}
		throw new AssertionError(id);
	}

	@Test
	public void backsUpTheChosenEntries() throws Throwable {
		final String[] path = new String[1];
		runWizard(() -> {
			ui(() -> {
				TreeItem root = find(mDialog.getShell(), Tree.class, null).getItem(0);
				// The root has three type items (contacts, messages, notes); contacts holds two
				// entries, and column 1 of a note shows its file name.
				assertEquals(3, root.getItemCount());
				assertEquals(2, child(root, "contacts").getItemCount());
				assertEquals("a.txt", child(child(root, "notes"), "a.txt").getText(1));
				assertFalse(button(IDialogConstants.NEXT_LABEL).isEnabled());
				// Checking the root checks every descendant and enables Next.
				check(root, true);
				assertTrue(child(child(root, "notes"), "a.txt").getChecked());
				assertTrue(button(IDialogConstants.NEXT_LABEL).isEnabled());
				// Unchecking every entry unchecks the items and the root: no way on.
				for (TreeItem item : root.getItems()) {
					for (TreeItem entry : item.getItems()) {
						check(entry, false);
					}
				}
				assertFalse(root.getChecked());
				assertFalse(button(IDialogConstants.NEXT_LABEL).isEnabled());
				assertFalse(button(IDialogConstants.FINISH_LABEL).isEnabled());
				check(root, true);
				// After the root is checked again, only 2.vcf and the messages item are unchecked;
				// contacts stays checked because 1.vcf still is.
				check(child(child(root, "contacts"), "2.vcf"), false);
				check(child(root, "messages"), false);
				assertTrue(child(root, "contacts").getChecked());
				// A Selection event runs the button's handler the way a click would.
				button(IDialogConstants.NEXT_LABEL).notifyListeners(SWT.Selection, new Event());
				return null;
			});
			// The backup runs after Next; Finish becoming enabled marks it done, polled for up to
			// about 10 seconds.
			for (int i = 0; i < 100 && !ui(() -> button(IDialogConstants.FINISH_LABEL).isEnabled()); i++) {
				Thread.sleep(100);
			}
			assertEquals(LanguageManager.WorkingPage_SavedIn, description());
			// The first Label on the working page shows the path of the saved zip.
			path[0] = ui(() -> find((Composite) mDialog.getCurrentPage().getControl(), Label.class, null).getText());
			ui(() -> {
				button(IDialogConstants.FINISH_LABEL).notifyListeners(SWT.Selection, new Event());
				return null;
			});
		});
		File file = new File(path[0]);
		// The zip is written directly into the backup folder under the user data path.
		assertEquals(new File(StorePath.getBackupPath()), file.getParentFile());
		List<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(file)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				names.add(entry.getName());
				// Each zip entry must hold the same bytes as the seeded phone file of the same
				// name.
				assertArrayEquals(Files.readAllBytes(new File(mPhone, "backup/" + entry.getName()).toPath()),
						zip.getInputStream(entry).readAllBytes());
			}
		}
		// Only the checked entries are in the zip, in this order: 1.vcf from contacts and a.txt
		// from notes.
		assertEquals(Arrays.asList("contacts/1.vcf", "notes/a.txt"), names);
	}

	@Test
	public void saysWhyThereIsNoList() throws Throwable {
		Files.createFile(new File(mPhone, "backup.busy").toPath());
		runWizard(() -> {
			assertEquals(LanguageManager.WorkingPage_SERVICE_BUSY, description());
			assertEquals(0, (int) ui(() -> find(mDialog.getShell(), Tree.class, null).getItemCount()));
		});
		PhoneStandInProcess.stop(mStandIn);
		runWizard(() -> {
			assertEquals(LanguageManager.SelectItemPage_getbackupListfailed, description());
			assertFalse(ui(() -> button(IDialogConstants.NEXT_LABEL).isEnabled()));
		});
	}
}
