/*
 * Runs one source-and-peer sync. run() logs the start, opens the peer, finds the pair's
 * DEVICE_SYNC_SOURCE row, and reads both sides' current id-to-key maps. It then either refreshes
 * one side, or clears and matches the MAP as the mode needs and exchanges changes. exchange()
 * removes each entry from mServer and mClient as a MAP row claims it, so whatever is left has no
 * row and counts as new. The pair's row id (mSourceId) scopes every MAP statement, so loadSourceId
 * must run before any of them.
 */
package oms.ods.syncml;

import android.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oms.ods.language.LanguageManager;
import oms.ods.syncml.datastore.IPimOperator;
import oms.ods.syncml.datastore.SameObjId;
import oms.ods.ui.OperationProgress;

/**
 * Syncs one suite source with one peer in one mode. The MAP rows of the pair hold both sync keys
 * of the last sync, so a key that differs now marks a changed item, a mapped item that is gone a
 * deleted one, and an item without a row a new one. When both sides changed an item, the suite's
 * version wins; a change wins over a delete. A first sync of the pair, and every slow sync,
 * pairs equal items through IPimOperator.getSameObjId before anything moves.
 */
public class SyncEngine {

	private static final String TAG = "SyncEngine";

	/**
	 * The mode value is also what the log stores in SYNC_MODE, after any switch from TWO_WAY to
	 * SLOW.
	 */
	public static final int TWO_WAY = 200;
	public static final int SLOW = 201;
	public static final int ONE_WAY_FROM_CLIENT = 202;
	public static final int REFRESH_FROM_CLIENT = 203;
	public static final int ONE_WAY_FROM_SERVER = 204;
	public static final int REFRESH_FROM_SERVER = 205;

	private final Connection mConn;
	private final SyncSource mSource;
	private final IPimOperator mOperator;
	private final ISyncPeer mPeer;
	private final OperationProgress mProgress;
	private final SyncLog mLog = new SyncLog();
	/**
	 * Set by loadSourceId; every MAP query and the LAST_SYNC update key on it.
	 */
	private int mSourceId;
	/**
	 * Suite item id to sync key; consumed by exchange, so its leftovers are suite items the peer
	 * has never received.
	 */
	private Map<String, String> mServer;
	/**
	 * Peer item id to sync key, in the order the peer listed them; leftovers after the MAP pass
	 * are new peer items.
	 */
	private Map<String, String> mClient;
	/** Peer items already read by the matching pass. */
	private final Map<String, byte[]> mRead = new HashMap<String, byte[]>();
	/**
	 * Running total for the progress bar, whose maximum is the size of both maps together.
	 */
	private int mDone;

	public SyncEngine(Connection conn, SyncSource source, ISyncPeer peer, OperationProgress progress) {
		mConn = conn;
		mSource = source;
		mOperator = source.getOperator();
		mPeer = peer;
		mProgress = progress;
	}

	/**
	 * Runs the sync and stores its log; a failure ends the run and is logged, never thrown.
	 */
	public SyncEndResult run(int mode) {
		// The row is filled before insert so that it exists, marked failed, even when the peer
		// cannot be opened.
		mLog.device = mPeer.getDevice();
		mLog.sourceUri = mSource.uri;
		mLog.mode = mode;
		mLog.startTime = System.currentTimeMillis();
		try {
			mLog.insert(mConn);
			mProgress.sendSyncMsg(LanguageManager.SyncOperationUI_SYNCING + " " + mSource.name);
			mPeer.open();
			// First means no row yet, or a row whose LAST_SYNC is still 0 because no earlier run
			// ended.
			boolean first = !loadSourceId();
			// Only TWO_WAY becomes SLOW on a first sync; a first one-way sync keeps its mode but
			// still runs match below.
			if (mode == TWO_WAY && first) {
				mode = SLOW;
				mLog.mode = mode;
			}
			mServer = mSource.getItems();
			mClient = new LinkedHashMap<String, String>();
			for (IdSyncKey item : mPeer.getItems()) {
				mClient.put(item.id, item.syncKey);
			}
			// For example, 3 suite items and 4 peer items give a maximum of 7.
			mProgress.setMaxProgressBar(mServer.size() + mClient.size());
			mProgress.worked(0);
			if (mode == REFRESH_FROM_CLIENT) {
				refreshServer();
			} else if (mode == REFRESH_FROM_SERVER) {
				refreshClient();
			} else {
				// A slow sync forgets every pairing and stored key, so match rebuilds the pairs
				// from content alone.
				if (mode == SLOW) {
					clearMap();
				}
				if (mode == SLOW || first) {
					match();
				}
				exchange(mode != ONE_WAY_FROM_SERVER, mode != ONE_WAY_FROM_CLIENT);
			}
			// A cancelled run leaves LAST_SYNC as it was, so a cancelled first sync is still
			// treated as a first sync next time.
			if (mProgress.isCancel()) {
				mLog.status = SyncLog.STATUS_ABORTED;
			} else {
				mLog.status = SyncLog.STATUS_ENDED;
				execute("UPDATE DEVICE_SYNC_SOURCE SET LAST_SYNC=? WHERE ID=?",
						System.currentTimeMillis(), mSourceId);
			}
		} catch (Exception e) {
			// Any exception ends here, including a failed open; the status becomes failed and the
			// counts so far are kept.
			Log.e(TAG, e);
			mLog.status = SyncLog.STATUS_FAILED;
		} finally {
			// Runs even when open threw.
			mPeer.close();
		}
		mLog.endTime = System.currentTimeMillis();
		try {
			// If insert failed, id is still 0, so this update matches no row and run returns 0.
			mLog.update(mConn);
		} catch (SQLException e) {
			Log.e(TAG, e);
		}
		return new SyncEndResult(mLog.id);
	}

	/**
	 * Finds or makes the DEVICE_SYNC_SOURCE row; true when a sync of the pair has ended before.
	 */
	private boolean loadSourceId() throws SQLException {
		PreparedStatement statement = mConn.prepareStatement(
				"SELECT ID,LAST_SYNC FROM DEVICE_SYNC_SOURCE WHERE DEVICE=? AND SOURCE_URI=?");
		statement.setInt(1, mLog.device);
		statement.setString(2, mSource.uri);
		ResultSet rs = statement.executeQuery();
		boolean found = rs.next();
		// A row with LAST_SYNC 0 counts as never synced.
		boolean synced = found && rs.getLong(2) != 0;
		if (found) {
			mSourceId = rs.getInt(1);
		}
		rs.close();
		statement.close();
		if (!found) {
			statement = mConn.prepareStatement(
					"INSERT INTO DEVICE_SYNC_SOURCE (DEVICE,SOURCE_URI) VALUES (?,?)",
					Statement.RETURN_GENERATED_KEYS);
			statement.setInt(1, mLog.device);
			statement.setString(2, mSource.uri);
			statement.executeUpdate();
			rs = statement.getGeneratedKeys();
			rs.next();
			mSourceId = rs.getInt(1);
			statement.close();
		}
		return synced;
	}

	/**
	 * Pairs each unpaired peer item with an equal unpaired suite item, moving nothing.
	 */
	private void match() throws Exception {
		// Peer ids already in the MAP are skipped; after clearMap this list is empty.
		List<String[]> rows = loadMap();
		List<String> paired = new ArrayList<String>();
		for (String[] row : rows) {
			paired.add(row[1]);
		}
		for (String clientId : mClient.keySet()) {
			if (mProgress.isCancel()) {
				return;
			}
			if (paired.contains(clientId)) {
				continue;
			}
			byte[] data = mPeer.getItem(clientId);
			// The bytes are cached so that addToServer does not fetch the same item a second time.
			mRead.put(clientId, data);
			Object item = mSource.parse(data);
			SameObjId same = item == null ? null : mOperator.getSameObjId(item, mSourceId);
			// The match counts only if the suite id is among the items that sync now; an unparsed
			// or unmatched peer item stays new.
			if (same != null && mServer.containsKey(Integer.toString(same.id))) {
				String serverId = Integer.toString(same.id);
				// Both current keys are stored, so exchange sees the pair as unchanged and moves
				// nothing for it.
				insertMap(serverId, clientId, mServer.get(serverId), mClient.get(clientId));
			}
		}
	}

	/**
	 * Moves the changes since the last sync: to the suite when toServer, to the peer when
	 * toClient. A change that may not move stays pending in its MAP row.
	 */
	private void exchange(boolean toServer, boolean toClient) throws Exception {
		for (String[] row : loadMap()) {
			if (mProgress.isCancel()) {
				return;
			}
			String serverId = row[0];
			String clientId = row[1];
			// Removing the entries here is what leaves only unmapped items in the two maps for the
			// loops below.
			String serverKey = mServer.remove(serverId);
			String clientKey = mClient.remove(clientId);
			// A key counts as changed only when the item still exists and its key differs from the
			// one stored at the last sync.
			boolean serverChanged = serverKey != null && !serverKey.equals(row[2]);
			boolean clientChanged = clientKey != null && !clientKey.equals(row[3]);
			if (serverKey == null && clientKey == null) {
				deleteMap(serverId, clientId);
			} else if (serverKey == null) {
				if (clientChanged && toServer) {
					deleteMap(serverId, clientId);
					addToServer(clientId, clientKey);
				} else if (toClient) {
					mPeer.deleteItem(clientId);
					mLog.counts[SyncLog.CLIENT_DELETED]++;
					deleteMap(serverId, clientId);
				}
			} else if (clientKey == null) {
				if (serverChanged && toClient) {
					deleteMap(serverId, clientId);
					addToClient(serverId);
				} else if (toServer) {
					mOperator.delete(Integer.parseInt(serverId));
					mLog.counts[SyncLog.SERVER_DELETED]++;
					deleteMap(serverId, clientId);
				}
			} else if (serverChanged && toClient) {
				IdSyncKey put = mPeer.putItem(clientId,
						mSource.compose(mOperator.load(Integer.parseInt(serverId))));
				mLog.counts[SyncLog.CLIENT_CHANGED]++;
				deleteMap(serverId, clientId);
				// The MAP row is replaced with both current keys, using the id the peer returns.
				insertMap(serverId, put.id, serverKey, put.syncKey);
			} else if (clientChanged && toServer) {
				Object item = mSource.parse(mPeer.getItem(clientId));
				// An item that does not parse keeps its old row, so it shows as changed again next
				// run.
				if (item != null) {
					int id = Integer.parseInt(serverId);
					mOperator.update(id, item);
					mLog.counts[SyncLog.SERVER_CHANGED]++;
					deleteMap(serverId, clientId);
					// The suite key is read again because update changes it.
					insertMap(serverId, clientId, mSource.getSyncKey(id), clientKey);
				}
			}
			// A row with both items present accounts for one entry of each map, so it advances the
			// bar by 2.
			step(serverKey != null && clientKey != null ? 2 : 1);
		}
		if (toClient) {
			for (String serverId : new ArrayList<String>(mServer.keySet())) {
				if (mProgress.isCancel()) {
					return;
				}
				addToClient(serverId);
				step(1);
			}
		}
		if (toServer) {
			for (Map.Entry<String, String> entry : mClient.entrySet()) {
				if (mProgress.isCancel()) {
					return;
				}
				addToServer(entry.getKey(), entry.getValue());
				step(1);
			}
		}
	}

	/**
	 * 203: the suite's items are replaced by the peer's.
	 */
	private void refreshServer() throws Exception {
		mOperator.deleteAll();
		// The deleted count is the number of suite items read before the delete, and the bar
		// advances by the same amount.
		mLog.counts[SyncLog.SERVER_DELETED] = mServer.size();
		clearMap();
		step(mServer.size());
		for (Map.Entry<String, String> entry : mClient.entrySet()) {
			if (mProgress.isCancel()) {
				return;
			}
			addToServer(entry.getKey(), entry.getValue());
			step(1);
		}
	}

	/**
	 * 205: the peer's items are replaced by the suite's.
	 */
	private void refreshClient() throws Exception {
		// Every peer item is deleted first, then the pairings are dropped, then every suite item
		// is sent anew.
		for (String clientId : mClient.keySet()) {
			if (mProgress.isCancel()) {
				return;
			}
			mPeer.deleteItem(clientId);
			mLog.counts[SyncLog.CLIENT_DELETED]++;
			step(1);
		}
		clearMap();
		for (String serverId : mServer.keySet()) {
			if (mProgress.isCancel()) {
				return;
			}
			addToClient(serverId);
			step(1);
		}
	}

	private void addToServer(String clientId, String clientKey) throws Exception {
		// The cached bytes are used once and dropped; without them the item is fetched from the
		// peer.
		byte[] data = mRead.remove(clientId);
		Object item = mSource.parse(data != null ? data : mPeer.getItem(clientId));
		if (item == null) {
			return;
		}
		int id = mOperator.add(item);
		// An id of 0 is treated as a failed store and ends the whole run as failed.
		if (id == 0) {
			throw new SQLException("Item " + clientId + " was not stored");
		}
		mLog.counts[SyncLog.SERVER_ADDED]++;
		insertMap(Integer.toString(id), clientId, mSource.getSyncKey(id), clientKey);
	}

	private void addToClient(String serverId) throws Exception {
		Object item = mOperator.load(Integer.parseInt(serverId));
		if (item == null) {
			return;
		}
		// A null id lets the peer name the new item; the returned id and key go into the MAP row.
		IdSyncKey put = mPeer.putItem(null, mSource.compose(item));
		mLog.counts[SyncLog.CLIENT_ADDED]++;
		insertMap(serverId, put.id, mSource.getSyncKey(Integer.parseInt(serverId)), put.syncKey);
	}

	private void step(int items) {
		mDone += items;
		mProgress.worked(mDone);
	}

	/**
	 * The MAP rows of this pair as {server id, client id, server key, client key}.
	 */
	private List<String[]> loadMap() throws SQLException {
		List<String[]> rows = new ArrayList<String[]>();
		PreparedStatement statement = mConn.prepareStatement("SELECT SERVER_ITEM_ID,CLIENT_ITEM_ID,"
				+ "SERVER_SYNC_KEY,CLIENT_SYNC_KEY FROM MAP WHERE DEVICE_SYNC_SOURCE_ID=?");
		statement.setInt(1, mSourceId);
		ResultSet rs = statement.executeQuery();
		while (rs.next()) {
			rows.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3),
					rs.getString(4) });
		}
		rs.close();
		statement.close();
		return rows;
	}

	private void insertMap(String serverId, String clientId, String serverKey, String clientKey)
			throws SQLException {
		execute("INSERT INTO MAP (DEVICE_SYNC_SOURCE_ID,SERVER_ITEM_ID,CLIENT_ITEM_ID,"
				+ "SERVER_SYNC_KEY,CLIENT_SYNC_KEY) VALUES (?,?,?,?,?)", mSourceId, serverId,
				clientId, serverKey, clientKey);
	}

	private void deleteMap(String serverId, String clientId) throws SQLException {
		execute("DELETE FROM MAP WHERE DEVICE_SYNC_SOURCE_ID=? AND SERVER_ITEM_ID=?"
				+ " AND CLIENT_ITEM_ID=?", mSourceId, serverId, clientId);
	}

	private void clearMap() throws SQLException {
		execute("DELETE FROM MAP WHERE DEVICE_SYNC_SOURCE_ID=?", mSourceId);
	}

	/**
	 * Values bind by position, starting at parameter 1.
	 */
	private void execute(String sql, Object... values) throws SQLException {
		PreparedStatement statement = mConn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			statement.setObject(i + 1, values[i]);
		}
		statement.executeUpdate();
		statement.close();
	}
}
