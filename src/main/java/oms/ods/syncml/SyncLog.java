package oms.ods.syncml;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One row of SYNC_LOG: which source synced with which peer in which mode, when, how it ended, and
 * how many items were added, changed and deleted in the suite (server) and on the peer (client),
 * in counts at the indexes below.
 */
public class SyncLog {

	public static final int STATUS_ENDED = 1;
	public static final int STATUS_FAILED = 2;
	public static final int STATUS_ABORTED = 3;

	public static final int SERVER_ADDED = 0;
	public static final int SERVER_CHANGED = 1;
	public static final int SERVER_DELETED = 2;
	public static final int CLIENT_ADDED = 3;
	public static final int CLIENT_CHANGED = 4;
	public static final int CLIENT_DELETED = 5;

	private static final String COLUMNS = "DEVICE,SOURCE_URI,SYNC_MODE,START_TIME,END_TIME,STATUS,"
			+ "SERVER_ADDED,SERVER_CHANGED,SERVER_DELETED,CLIENT_ADDED,CLIENT_CHANGED,CLIENT_DELETED";

	public int id;
	public int device;
	public String sourceUri;
	public int mode;
	public long startTime;
	public long endTime;
	/**
	 * A run is stored as failed until it ends, so one that never ends reads as failed.
	 */
	public int status = STATUS_FAILED;
	public final int[] counts = new int[6];

	public void insert(Connection conn) throws SQLException {
		PreparedStatement statement = conn.prepareStatement("INSERT INTO SYNC_LOG (" + COLUMNS
				+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
		setValues(statement);
		statement.executeUpdate();
		ResultSet rs = statement.getGeneratedKeys();
		if (rs.next()) {
			id = rs.getInt(1);
		}
		statement.close();
	}

	public void update(Connection conn) throws SQLException {
		PreparedStatement statement = conn.prepareStatement("UPDATE SYNC_LOG SET "
				+ COLUMNS.replace(",", "=?,") + "=? WHERE ID=?");
		setValues(statement);
		statement.setInt(13, id);
		statement.executeUpdate();
		statement.close();
	}

	/**
	 * The stored log, or null when no row has this id.
	 */
	public static SyncLog load(Connection conn, int id) throws SQLException {
		PreparedStatement statement = conn.prepareStatement("SELECT " + COLUMNS
				+ " FROM SYNC_LOG WHERE ID=?");
		statement.setInt(1, id);
		ResultSet rs = statement.executeQuery();
		SyncLog log = null;
		if (rs.next()) {
			log = new SyncLog();
			log.id = id;
			log.device = rs.getInt(1);
			log.sourceUri = rs.getString(2);
			log.mode = rs.getInt(3);
			log.startTime = rs.getLong(4);
			log.endTime = rs.getLong(5);
			log.status = rs.getInt(6);
			for (int i = 0; i < log.counts.length; i++) {
				log.counts[i] = rs.getInt(7 + i);
			}
		}
		rs.close();
		statement.close();
		return log;
	}

	/**
	 * The id of the newest row of the source, or 0 when the source never synced.
	 */
	public static int loadLastId(Connection conn, String sourceUri) throws SQLException {
		PreparedStatement statement = conn.prepareStatement(
				"SELECT MAX(ID) FROM SYNC_LOG WHERE SOURCE_URI=?");
		statement.setString(1, sourceUri);
		ResultSet rs = statement.executeQuery();
		int id = rs.next() ? rs.getInt(1) : 0;
		rs.close();
		statement.close();
		return id;
	}

	private void setValues(PreparedStatement statement) throws SQLException {
		statement.setInt(1, device);
		statement.setString(2, sourceUri);
		statement.setInt(3, mode);
		statement.setLong(4, startTime);
		statement.setLong(5, endTime);
		statement.setInt(6, status);
		for (int i = 0; i < counts.length; i++) {
			statement.setInt(7 + i, counts[i]);
		}
	}
}
