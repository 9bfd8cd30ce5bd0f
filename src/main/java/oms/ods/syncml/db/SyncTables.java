package oms.ods.syncml.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The sync catalog. MAP pairs a suite item (SERVER_ITEM_ID) with a peer item (CLIENT_ITEM_ID) for
 * one peer and source (DEVICE_SYNC_SOURCE_ID), with both sync keys of the last sync.
 * DEVICE_SYNC_SOURCE gives each peer and source its id and the time its last sync ended;
 * SYNC_LOG keeps one row per source and run.
 */
class SyncTables {

	static void createSyncTables(Connection connection) throws SQLException {
		Statement statement = connection.createStatement();
		statement.executeUpdate("CREATE TABLE MAP ("
				+ "DEVICE_SYNC_SOURCE_ID INTEGER NOT NULL,"
				+ " SERVER_ITEM_ID VARCHAR(64) NOT NULL,"
				+ " CLIENT_ITEM_ID VARCHAR(256) NOT NULL,"
				+ " SERVER_SYNC_KEY VARCHAR(64),"
				+ " CLIENT_SYNC_KEY VARCHAR(64))");
		statement.close();
		createStateTables(connection);
	}

	static void updateSyncTables(Connection connection, int oldVersion,
			int newVersion) throws SQLException {
		// Databases made before the sync run existed get its tables now.
		ResultSet rs = connection.getMetaData().getTables(null, null, "SYNC_LOG", null);
		boolean exists = rs.next();
		rs.close();
		if (!exists) {
			createStateTables(connection);
		}
	}

	private static void createStateTables(Connection connection) throws SQLException {
		Statement statement = connection.createStatement();
		statement.executeUpdate("CREATE TABLE DEVICE_SYNC_SOURCE "
				+ "(ID INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY,"
				+ " DEVICE INTEGER NOT NULL,"
				+ " SOURCE_URI VARCHAR(64) NOT NULL,"
				+ " LAST_SYNC BIGINT)");
		statement.executeUpdate("CREATE TABLE SYNC_LOG "
				+ "(ID INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY,"
				+ " DEVICE INTEGER, SOURCE_URI VARCHAR(64), SYNC_MODE INTEGER,"
				+ " START_TIME BIGINT, END_TIME BIGINT, STATUS INTEGER,"
				+ " SERVER_ADDED INTEGER, SERVER_CHANGED INTEGER, SERVER_DELETED INTEGER,"
				+ " CLIENT_ADDED INTEGER, CLIENT_CHANGED INTEGER, CLIENT_DELETED INTEGER)");
		statement.close();
	}
}
