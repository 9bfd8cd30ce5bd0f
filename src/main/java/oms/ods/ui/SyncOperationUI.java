package oms.ods.ui;

import java.util.ArrayList;
import java.util.List;

import oms.ods.language.LanguageManager;
import oms.ods.plugin.outlook.interop.OutlookSyncPeer;
import oms.ods.syncml.ISyncPeer;
import oms.ods.syncml.PhoneSyncPeer;
import oms.ods.syncml.SyncEndResult;
import oms.ods.syncml.SyncEngine;
import oms.ods.syncml.SyncSource;
import oms.ods.syncml.datastore.IDataChangeObserver;
import oms.ods.syncml.db.DatabaseOperator;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs a sync as the user chooses it: SyncDeviceSelectDialog picks the peer, and through its
 * Advanced button SyncModeSelectDialog the mode. Each source then syncs with each peer of the
 * choice on a worker thread behind an OperationProgress, and the listener hears syncEnd once, on
 * that thread. A cancelled choice ends at once with abort and nothing changed.
 */
public class SyncOperationUI {

	private static final String TAG = "SyncOperationUI";

	/** Bits of the devices offered: 1 the phone, 2 Outlook, 4 the phone with Outlook. */
	private final int mSyncType;

	public SyncOperationUI(int syncType) {
		mSyncType = syncType;
	}

	public void sync(Shell shell, final String[] sourceUris, final ISyncOperatorListener listener) {
		SyncDeviceSelectDialog dialog = new SyncDeviceSelectDialog(shell, mSyncType);
		boolean chosen = dialog.open() == Window.OK && !dialog.isSelectModeCancel;
		final int device = dialog.syncDevice;
		final int mode = dialog.syncMode;
		// The radio layout leaves syncDevice 0 until a radio is picked, and the mode dialog
		// leaves syncMode 0 when Start is pressed with no mode picked.
		if (!chosen || device == 0 || mode < SyncEngine.TWO_WAY
				|| mode > SyncEngine.REFRESH_FROM_SERVER) {
			listener.syncEnd(true, device, new ArrayList<SyncEndResult>());
			return;
		}
		final OperationProgress progress = new OperationProgress(
				LanguageManager.SyncOperationUI_SYNCING);
		progress.createWidgets(shell);
		new Thread(new Runnable() {
			public void run() {
				List<SyncEndResult> results = new ArrayList<SyncEndResult>();
				for (String uri : sourceUris) {
					SyncSource source = SyncSource.create(uri);
					for (ISyncPeer peer : createPeers(device, mode, uri)) {
						if (source == null || progress.isCancel()) {
							break;
						}
						results.add(new SyncEngine(DatabaseOperator.instance().getConn(), source,
								peer, progress).run(peerMode(device, mode, peer)));
					}
				}
				progress.opEnd();
				listener.syncEnd(progress.isCancel(), device, results);
			}
		}, TAG).start();
	}

	/**
	 * Syncs the source uri as sync does; when the run ends, the page's list hears the change and
	 * the run's log shows under name, on the UI thread.
	 */
	public void syncAndShowLog(final Shell shell, String uri, final String name,
			final IDataChangeObserver list) {
		sync(shell, new String[] { uri }, new ISyncOperatorListener() {
			public void syncEnd(final boolean abort, final int selectedType,
					final List<SyncEndResult> results) {
				shell.getDisplay().asyncExec(new Runnable() {
					public void run() {
						list.changed();
						SyncLogsData log = new SyncLogsData();
						log.abort = abort;
						for (SyncEndResult result : results) {
							log.add(name, result.logId, selectedType);
						}
						new SyncLogDialog(shell, log).open();
					}
				});
			}
		});
	}

	/**
	 * The peers a device choice syncs the suite with, in order: the phone for 1, Outlook for 2;
	 * for 4 the phone and then Outlook, Outlook first when the mode moves Outlook's items to the
	 * phone (204 and 205), so that they reach the phone in the same run.
	 */
	private static List<ISyncPeer> createPeers(int device, int mode, String uri) {
		List<ISyncPeer> peers = new ArrayList<ISyncPeer>();
		if (device == 1 || device == 4) {
			peers.add(new PhoneSyncPeer(uri));
		}
		if (device == 2 || device == 4) {
			peers.add(mode >= SyncEngine.ONE_WAY_FROM_SERVER ? 0 : peers.size(),
					OutlookSyncPeer.create(uri));
		}
		return peers;
	}

	/**
	 * The mode of one peer's sync. For the phone with Outlook (4) the suite stands between the
	 * two: the mode dialog's client is the phone and its server Outlook, so Outlook's sync runs
	 * each one-way and refresh mode the other way round.
	 */
	private static int peerMode(int device, int mode, ISyncPeer peer) {
		if (device != 4 || peer.getDevice() != OutlookSyncPeer.DEVICE
				|| mode < SyncEngine.ONE_WAY_FROM_CLIENT) {
			return mode;
		}
		return mode >= SyncEngine.ONE_WAY_FROM_SERVER ? mode - 2 : mode + 2;
	}
}
