package oms.ods.syncml.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The schema of the messaging catalog. No page of the suite stores such items yet.
 */
class MessageTables {

	static void createTables(Connection connection) throws SQLException {
		Statement statement = connection.createStatement();
		statement.executeUpdate("CREATE TABLE MESSAGES "
				+ "(ID INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY,"
				+ " SUBJECT VARCHAR(512),"
				+ " BODY LONG VARCHAR)");
		statement.executeUpdate("CREATE TABLE MESSAGES_SYNC_KEY (ID INTEGER, SYNC_KEY INTEGER)");
		statement.close();
	}

	static void updateMessagingTables(Connection connection, int oldVersion,
			int newVersion) throws SQLException {
		// No version changes this schema yet.
	}
}
