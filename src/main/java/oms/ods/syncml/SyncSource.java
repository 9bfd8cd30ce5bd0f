package oms.ods.syncml;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import oms.ods.syncml.datastore.IPimOperator;
import oms.ods.syncml.datastore.calendar.EventSyncSource;
import oms.ods.syncml.datastore.contacts.ContactsSyncSource;
import oms.ods.syncml.datastore.notes.NotesSyncSource;
import oms.ods.syncml.db.DatabaseOperator;

/**
 * The suite's side of one sync source: its IPimOperator, the sync keys of its items, and the
 * bytes its items cross as.
 */
public abstract class SyncSource {

	public final String uri;
	public final String name;
	protected final Connection mConn;
	private final String mItemsSql;
	private final String mKeySql;

	/**
	 * itemsSql selects ID and SYNC_KEY of every item that syncs; keyTable is its *_SYNC_KEY table.
	 */
	protected SyncSource(String uri, String name, Connection conn, String itemsSql,
			String keyTable) {
		this.uri = uri;
		this.name = name;
		mConn = conn;
		mItemsSql = itemsSql;
		mKeySql = "SELECT SYNC_KEY FROM " + keyTable + " WHERE ID=?";
	}

	/**
	 * The source for "./note", "./event" or "./contact" on the open database, or null for another uri.
	 */
	public static SyncSource create(String uri) {
		Connection conn = DatabaseOperator.instance().getConn();
		if (NotesSyncSource.URI.equals(uri)) {
			return new NotesSyncSource(conn);
		} else if (EventSyncSource.URI.equals(uri)) {
			return new EventSyncSource(conn);
		} else if (ContactsSyncSource.URI.equals(uri)) {
			return new ContactsSyncSource(conn);
		}
		return null;
	}

	public abstract IPimOperator getOperator();

	public abstract byte[] compose(Object item);

	/**
	 * The item in the bytes, or null when they hold none.
	 */
	public abstract Object parse(byte[] data);

	/**
	 * Every item's id with its sync key, both as text.
	 */
	public Map<String, String> getItems() throws SQLException {
		Map<String, String> items = new LinkedHashMap<String, String>();
		PreparedStatement statement = mConn.prepareStatement(mItemsSql);
		ResultSet rs = statement.executeQuery();
		while (rs.next()) {
			items.put(Integer.toString(rs.getInt(1)), rs.getString(2));
		}
		rs.close();
		statement.close();
		return items;
	}

	public String getSyncKey(int id) throws SQLException {
		PreparedStatement statement = mConn.prepareStatement(mKeySql);
		statement.setInt(1, id);
		ResultSet rs = statement.executeQuery();
		String key = rs.next() ? rs.getString(1) : null;
		rs.close();
		statement.close();
		return key;
	}
}
