package oms.ods.syncml.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The schema of the email catalog. No page of the suite stores such items yet.
 */
class EmailTables {

	static void createTables(Connection connection) throws SQLException {
		Statement statement = connection.createStatement();
		statement.executeUpdate("CREATE TABLE EMAIL "
				+ "(ID INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY,"
				+ " SUBJECT VARCHAR(512),"
				+ " BODY LONG VARCHAR)");
		statement.executeUpdate("CREATE TABLE EMAIL_SYNC_KEY (ID INTEGER, SYNC_KEY INTEGER)");
		statement.close();
	}

	static void updateEmailTables(Connection connection, int oldVersion,
			int newVersion) throws SQLException {
		// No version changes this schema yet.
	}
}
