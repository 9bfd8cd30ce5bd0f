package oms.ods.supkupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import oms.ods.language.LanguageManager;
import oms.ods.obex.client.PhoneStandInProcess;
import oms.ods.staus.OdsStatus;
import oms.ods.syncml.StorePath;
import oms.ods.ui.DevicesManager;
import oms.ods.ui.ODSMessageDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The phone software update against both stand-ins, started as processes: the phone with its
 * default device info (ODS, PhoneStandIn, 1.0) and the update server with firmware 1.1 for it.
 * The test thread is the UI thread; a driver thread answers the dialogs.
 */
public class ObexClientSupkUpdateTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private File mPhoneDir;
	private File mFirmware;
	private Process mPhone;
	private Process mServer;
	private Display mDisplay;
	private Shell mShell;
	private ObexClientSupkUpdate mUpdater;
	/**
	 * volatile because the driver thread writes it and the test thread reads it after the driver
	 * ends.
	 */
	private volatile Throwable mDriverFailure;

	@Before
	public void setUp() throws Exception {
		File serverDir = mTemp.newFolder("server");
		mFirmware = new File(serverDir, "ODS/PhoneStandIn/firmware_1.1.supk");
		mFirmware.getParentFile().mkdirs();
		byte[] bytes = new byte[200000];
		new Random(1).nextBytes(bytes);
		Files.write(mFirmware.toPath(), bytes);
		StorePath.setUserDataPath("data_path=" + mTemp.newFolder("data"));
		mPhoneDir = mTemp.newFolder("phone");
		mPhone = PhoneStandInProcess.start(mPhoneDir);
		mServer = PhoneStandInProcess.start(3660, "stubs/update-server/UpdateServer.java",
				serverDir.getPath(), "3660");
		mDisplay = Display.getDefault();
		mShell = new Shell(mDisplay);
		mUpdater = new ObexClientSupkUpdate(mShell);
	}

	@After
	public void tearDown() throws Exception {
		DevicesManager.Uninit();
		mShell.dispose();
		PhoneStandInProcess.stop(mPhone);
		PhoneStandInProcess.stop(mServer);
	}

	private void assertArrived(File file) throws Exception {
		assertArrayEquals(Files.readAllBytes(mFirmware.toPath()), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void newerSoftwareIsDownloadedAndSentThroughTheWizard() throws Exception {
		// CheckUpdate returns before its dialogs appear, because they are answered only once drive
		// starts dispatching events.
		mUpdater.CheckUpdate("ODS", "PhoneStandIn", "1.0", true);
		drive(() -> {
			// Button id 0 is JFace's OK_ID.
			press(await(ODSMessageDialog.class, LanguageManager.ObexClientSupkUpdate_available), 0);
			Shell wizard = await(UpdateWizardDialog.class, null);
			press(wizard, IDialogConstants.NEXT_ID);
			// Next is pressed only after the download page reports complete with no error message.
			awaitComplete(wizard, "DownloadPage");
			press(wizard, IDialogConstants.NEXT_ID);
			awaitComplete(wizard, "SendPage");
			press(wizard, IDialogConstants.FINISH_ID);
			return null;
		});
		// The downloaded firmware is kept under the upgrade path, and the same bytes reach the
		// phone folder.
		assertArrived(new File(StorePath.getUpgradeFilePath(), "firmware_1.1.supk"));
		assertArrived(new File(mPhoneDir, "firmware_1.1.supk"));
	}

	@Test
	public void noUpdateAndNoServerAreTold() throws Exception {
		mUpdater.CheckUpdate("ODS", "PhoneStandIn", "1.1", true);
		drive(() -> press(await(ODSMessageDialog.class,
				LanguageManager.ObexClientSupkUpdate_noavailable), 0));
		// With the update server stopped, the same check reports that the network is not
		// available.
		PhoneStandInProcess.stop(mServer);
		mUpdater.CheckUpdate("ODS", "PhoneStandIn", "1.0", true);
		drive(() -> press(await(ODSMessageDialog.class, LanguageManager.NetWork_noavailable), 0));
	}

	@Test
	public void sendReportsProgressToTheSizeAndStopsOnCancel() throws Exception {
		final long[] last = new long[1];
		// Each progress call must report more bytes than the last, and the last call must reach
		// the file size.
		assertTrue(mUpdater.DoUpdate(mFirmware.getPath(), (current, total, len) -> {
			assertTrue(current > last[0]);
			last[0] = current;
		}));
		assertEquals(mFirmware.length(), last[0]);
		assertArrived(new File(mPhoneDir, mFirmware.getName()));

		File other = new File(mTemp.getRoot(), "other_2.0.supk");
		Files.copy(mFirmware.toPath(), other.toPath());
		// Interrupting from the first progress call makes the send fail, and nothing reaches the
		// phone.
		assertFalse(mUpdater.DoUpdate(other.getPath(),
				(current, total, len) -> mUpdater.setInterupt()));
		assertFalse(new File(mPhoneDir, other.getName()).exists());
	}

	@Test
	public void chosenFileIsSent() throws Exception {
		// The driver is started before DoUpdate so it can answer the completion message while
		// DoUpdate shows it.
		Thread driver = start(() -> press(await(ODSMessageDialog.class,
				LanguageManager.ObexClientSupkUpdate_Filecompletecheckphone), 0));
		mUpdater.DoUpdate(mFirmware.getPath());
		spinUntilDone(driver);
		assertArrived(new File(mPhoneDir, mFirmware.getName()));
	}

	@Test
	public void phoneGoneCancelsTheWizard() throws Exception {
		DevicesManager.Init(true);
		assertTrue(OdsStatus.isDeviceConnected());
		final boolean[] closed = new boolean[1];
		Thread driver = start(() -> {
			await(UpdateWizardDialog.class, null);
			// Once the wizard shows, the phone is stopped; the wizard must close within 10
			// seconds, which the test thread signals by setting closed after DoUpdate returns.
			PhoneStandInProcess.stop(mPhone);
			long end = System.currentTimeMillis() + 10000;
			while (!closed[0] && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertTrue("the wizard stays open", closed[0]);
			return null;
		});
		mUpdater.DoUpdate();
		closed[0] = true;
		spinUntilDone(driver);
	}

	private void drive(Callable<Object> steps) throws Exception {
		spinUntilDone(start(steps));
	}

	/**
	 * Runs steps on a driver thread; when they fail, every dialog is closed so that the test
	 * thread comes back from it.
	 */
	private Thread start(final Callable<Object> steps) {
		mDriverFailure = null;
		Thread driver = new Thread(() -> {
			try {
				steps.call();
			} catch (Throwable e) {
				mDriverFailure = e;
				// Disposing every shell except mShell ends any modal loop the test thread is in,
				// so spinUntilDone gets control back and reports the failure.
				mDisplay.syncExec(() -> {
					for (Shell shell : mDisplay.getShells()) {
						if (shell != mShell) {
							shell.dispose();
						}
					}
				});
			}
		});
		driver.start();
		return driver;
	}

	private void spinUntilDone(Thread driver) throws Exception {
		while (driver.isAlive()) {
			if (!mDisplay.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		if (mDriverFailure != null) {
			throw new AssertionError(mDriverFailure);
		}
	}

	/** Waits until found, run on the UI thread, gives something; 20 seconds at most. */
	private <T> T until(String what, final Callable<T> found) throws Exception {
		final Object[] result = new Object[1];
		long end = System.currentTimeMillis() + 20000;
		// A null result means not found yet. The assertion fails once 20 seconds have passed, and
		// exceptions from found are wrapped so they leave syncExec.
		while (result[0] == null) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(100);
			mDisplay.syncExec(() -> {
				try {
					result[0] = found.call();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** The shell of the open dialog of type type that shows text (any text when null). */
	private Shell await(final Class<?> type, final String text) throws Exception {
		return until("no " + type.getSimpleName() + " " + text, () -> {
			for (Shell shell : mDisplay.getShells()) {
				// Matches on the shell's data, which JFace sets to the dialog object; the shell
				// must be visible and, when text is given, hold a label showing it.
				if (type.isInstance(shell.getData()) && shell.isVisible()
						&& (text == null || find(shell, text) != null)) {
					return shell;
				}
			}
			return null;
		});
	}

	private void awaitComplete(final Shell wizard, final String pageName) throws Exception {
		until(pageName + " not complete", () -> {
			IWizardPage page = ((WizardDialog) wizard.getData()).getCurrentPage();
			// An error message on the current page fails the wait at once instead of letting it
			// time out.
			assertNull(page.getErrorMessage());
			return (page.getName().equals(pageName) && page.isPageComplete()) ? page : null;
		});
	}

	/** The label that shows text (a String), or the button of that id (an Integer). */
	private static Control find(Composite parent, Object key) {
		for (Control child : parent.getChildren()) {
			if ((child instanceof Label && key.equals(((Label) child).getText()))
					|| (child instanceof Button && key.equals(child.getData()))) {
				return child;
			}
			Control found = (child instanceof Composite) ? find((Composite) child, key) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private Object press(final Shell shell, final int id) {
		// The int id is boxed to an Integer, so find compares it with each button's data.
		mDisplay.syncExec(() -> find(shell, id).notifyListeners(SWT.Selection, new Event()));
		// Returns null so a call to press can serve as the body of a Callable.
		return null;
	}
}
