/*
 * Creates the CONTACTS table, its CONTACTS_SYNC_KEY side table and three Derby triggers that keep
 * one sync key row per contact; updateContactsTables rebuilds only the triggers. The triggers name
 * both tables, so both must exist before createContactsTriggers runs.
 */
package oms.ods.syncml.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oms.ods.database.DbOpenHelper;

/**
 * The contacts catalog: names and the blocked flag, with a sync key per contact kept by triggers.
 */
class ContactsTables {

	static void createContactsTables(Connection connection) throws SQLException {
		Statement statement = connection.createStatement();
		// ID is GENERATED ALWAYS, so inserts must leave it out; BLOCKED defaults to 0, which means
		// not blocked.
		statement.executeUpdate("CREATE TABLE CONTACTS "
				+ "(ID INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY,"
				+ " FIRST_NAME VARCHAR(256),"
				+ " LAST_NAME VARCHAR(256),"
				+ " DISPLAY_NAME VARCHAR(512),"
				+ " BLOCKED INTEGER NOT NULL DEFAULT 0)");
		// Neither column has a key; only the triggers keep one row per contact id.
		statement.executeUpdate("CREATE TABLE CONTACTS_SYNC_KEY (ID INTEGER, SYNC_KEY INTEGER)");
		statement.close();
		createContactsTriggers(connection);
	}

	static void updateContactsTables(Connection connection, int oldVersion,
			int newVersion) throws SQLException {
		// Any version change, up or down, drops and recreates the three triggers; the tables and
		// their rows stay as they are.
		if (oldVersion != newVersion) {
			final String[] triggers = { "CONTACTS_INSERT", "CONTACTS_UPDATE",
					"CONTACTS_DELETE" };
			DbOpenHelper.dropTriggers(triggers, connection);
			createContactsTriggers(connection);
		}
	}

	/**
	 * Insert adds a sync key of 1, each update adds 1 to it, and delete removes it.
	 */
	private static void createContactsTriggers(Connection connection)
			throws SQLException {
		Statement statement = connection.createStatement();
		// For example, a new contact gets key 1, two later updates raise it to 3, and deleting the
		// contact removes its key row.
		statement.executeUpdate("CREATE TRIGGER CONTACTS_INSERT AFTER INSERT ON CONTACTS "
				+ "REFERENCING NEW AS NEW FOR EACH ROW MODE DB2SQL "
				+ "INSERT INTO CONTACTS_SYNC_KEY (ID,SYNC_KEY) VALUES(NEW.ID,1)");
		statement.executeUpdate("CREATE TRIGGER CONTACTS_UPDATE AFTER UPDATE ON CONTACTS "
				+ "REFERENCING OLD AS OLD FOR EACH ROW MODE DB2SQL "
				+ "UPDATE CONTACTS_SYNC_KEY SET SYNC_KEY=SYNC_KEY+1 WHERE (ID=OLD.ID)");
		statement.executeUpdate("CREATE TRIGGER CONTACTS_DELETE AFTER DELETE ON CONTACTS "
				+ "REFERENCING OLD AS OLD FOR EACH ROW MODE DB2SQL "
				+ "DELETE FROM CONTACTS_SYNC_KEY WHERE (ID=OLD.ID)");
		statement.close();
	}
}
