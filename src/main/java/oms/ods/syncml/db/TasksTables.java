package oms.ods.syncml.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The schema of the tasks catalog. No page of the suite stores such items yet.
 */
class TasksTables {

	static void createTables(Connection connection) throws SQLException {
		Statement statement = connection.createStatement();
		statement.executeUpdate("CREATE TABLE TASKS "
				+ "(ID INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY,"
				+ " SUBJECT VARCHAR(512),"
				+ " BODY LONG VARCHAR)");
		statement.executeUpdate("CREATE TABLE TASKS_SYNC_KEY (ID INTEGER, SYNC_KEY INTEGER)");
		statement.close();
	}

	static void updateTasksTables(Connection connection, int oldVersion,
			int newVersion) throws SQLException {
		// No version changes this schema yet.
	}
}
