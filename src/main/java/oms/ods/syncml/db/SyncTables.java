package oms.ods.syncml.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The sync catalog. MAP pairs a suite item (SERVER_ITEM_ID) with a peer item (CLIENT_ITEM_ID) for
 * one peer and source (DEVICE_SYNC_SOURCE_ID), with both sync keys of the last sync.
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
	}

	static void updateSyncTables(Connection connection, int oldVersion,
			int newVersion) throws SQLException {
		// No version changes the sync tables yet.
	}
}
