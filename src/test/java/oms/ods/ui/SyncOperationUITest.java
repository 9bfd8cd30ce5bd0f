package oms.ods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;

import oms.ods.GlobalSettings;
import oms.ods.language.LanguageManager;
import oms.ods.staus.OdsStatus;
import oms.ods.syncml.StorePath;
import oms.ods.syncml.SyncEndResult;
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

public class SyncOperationUITest {

	private Display mDisplay;
	private Shell mShell;
	private volatile Object[] mEnd;

	@Before
	public void setUp() throws Exception {
		DatabaseOperator.instance().close();
		StorePath.setUserDataPath("data_path=" + Files.createTempDirectory("odssync"));
		DatabaseOperator.instance().getConn();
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

	@Test
	public void dialogsFollowThePhoneAndCancelAborts() {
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
	}
}
