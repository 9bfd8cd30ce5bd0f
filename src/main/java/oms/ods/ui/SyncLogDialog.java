/*
 * For each item in SyncLogsData, the dialog loads the item's SyncLog row by logId over the shared
 * database connection and builds a labelled group from it. Items whose load throws or returns null
 * get no group. A notice goes above the groups when the sync was cancelled or when there are no
 * items. Each group is a four-column grid: key/value rows whose value spans three columns, then a
 * small table of counts with a header row and one row each for the suite and the peer.
 */
package oms.ods.ui;

import android.util.Log;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;

import oms.ods.language.LanguageManager;
import oms.ods.syncml.SyncEngine;
import oms.ods.syncml.SyncLog;
import oms.ods.syncml.db.DatabaseOperator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows, for each synced source, what its stored log says: the peer, the mode, the start time,
 * how the run ended, and the items added, changed and deleted in the suite and on the peer.
 */
public class SyncLogDialog extends Dialog {

	private static final String TAG = "SyncLogDialog";

	private final SyncLogsData mData;

	public SyncLogDialog(Shell parentShell, SyncLogsData data) {
		super(parentShell);
		mData = data;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(LanguageManager.SyncLogDialog_TITLE);
	}

	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		// The cancelled notice is checked first, and any groups for items still follow below it.
		if (mData.abort) {
			new Label(container, SWT.NONE).setText(LanguageManager.SyncLogDialog_CANCELLED);
		} else if (mData.items.isEmpty()) {
			new Label(container, SWT.NONE).setText(LanguageManager.SyncLogDialog_NO_LOG);
		}
		for (SyncLogsData.Item item : mData.items) {
			SyncLog log = null;
			try {
				// A failed load is logged and only that item is skipped; the dialog still opens
				// with the rest.
				log = SyncLog.load(DatabaseOperator.instance().getConn(), item.logId);
			} catch (SQLException e) {
				Log.e(TAG, e);
			}
			if (log != null) {
				createLogGroup(container, item.name, log);
			}
		}
		return container;
	}

	private void createLogGroup(Composite parent, String name, SyncLog log) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(name);
		group.setLayout(new GridLayout(4, true));
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Device 2 shows as Outlook and any other value shows as the phone; the same name also
		// labels the peer's row of counts.
		String peer = log.device == 2 ? LanguageManager.SyncLogDialog_OUTLOOK
				: LanguageManager.SyncLogDialog_PHONE;
		addRow(group, LanguageManager.SyncLogDialog_PEER, peer);
		addRow(group, LanguageManager.SyncLogDialog_MODE, modeName(log.mode));
		addRow(group, LanguageManager.SyncLogDialog_START_TIME, DateFormat.getDateTimeInstance(
				DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(log.startTime)));
		// Any status other than ended or aborted shows as failed.
		addRow(group, LanguageManager.SyncLogDialog_RESULT,
				log.status == SyncLog.STATUS_ENDED ? LanguageManager.SyncLogDialog_ENDED
						: log.status == SyncLog.STATUS_ABORTED ? LanguageManager.SyncLogDialog_ABORTED
								: LanguageManager.SyncLogDialog_FAILED);
		// The empty first cell keeps the three headers over the count columns.
		addCells(group, "", LanguageManager.SyncLogDialog_ADDED,
				LanguageManager.SyncLogDialog_CHANGED, LanguageManager.SyncLogDialog_DELETED);
		String[] sides = { LanguageManager.SyncLogDialog_SUITE, peer };
		// counts holds triples of added, changed and deleted: indexes 0 to 2 for the suite and 3
		// to 5 for the peer, so i = 1 reads 3, 4 and 5. The array needs at least six entries.
		for (int i = 0; i < sides.length; i++) {
			addCells(group, sides[i], "" + log.counts[3 * i], "" + log.counts[3 * i + 1],
					"" + log.counts[3 * i + 2]);
		}
	}

	private static void addRow(Composite parent, String key, String value) {
		new Label(parent, SWT.NONE).setText(key);
		Label label = new Label(parent, SWT.NONE);
		label.setText(value);
		// Spanning three columns keeps each key/value row to one full row of the four-column grid.
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
	}

	private static void addCells(Composite parent, String... texts) {
		for (String text : texts) {
			new Label(parent, SWT.NONE).setText(text);
		}
	}

	/**
	 * SLOW shows as the merge label; TWO_WAY and any value not listed fall to the default two-way
	 * label.
	 */
	private static String modeName(int mode) {
		switch (mode) {
		case SyncEngine.SLOW:
			return LanguageManager.SyncModeSelectDialog_MERGE_SYNC;
		case SyncEngine.ONE_WAY_FROM_CLIENT:
			return LanguageManager.SyncLogDialog_ONE_WAY_TO_SUITE;
		case SyncEngine.REFRESH_FROM_CLIENT:
			return LanguageManager.SyncLogDialog_REFRESH_SUITE;
		case SyncEngine.ONE_WAY_FROM_SERVER:
			return LanguageManager.SyncLogDialog_ONE_WAY_FROM_SUITE;
		case SyncEngine.REFRESH_FROM_SERVER:
			return LanguageManager.SyncLogDialog_REFRESH_FROM_SUITE;
		default:
			return LanguageManager.SyncLogDialog_TWO_WAY;
		}
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is made, so the dialog has no cancel.
		createButton(parent, IDialogConstants.OK_ID, LanguageManager.LABEL_OK, true);
	}
}
