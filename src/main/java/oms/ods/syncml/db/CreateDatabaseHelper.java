/*
 * Builds and upgrades the sync database schema one catalog at a time. Each catalog name is paired
 * with a version number in DB_VERSIONS, which is handed to the DbOpenHelper superclass. The
 * overridden onCreate and onUpdate receive a catalog name, and createTable and updateTable route
 * it to the matching table class or to the notes and bookmark helpers here. Notes and bookmarks
 * each get a data table plus a sync key table that triggers keep in step: a row's key starts at 1,
 * rises by one on each update and is removed on delete.
 */
package oms.ods.syncml.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import oms.ods.database.DbOpenHelper;

class CreateDatabaseHelper extends DbOpenHelper {
	@SuppressWarnings("unused")
	private static final String TAG = "CreateDatabaseHelper";
	/**
	 * Static, so every instance shares it; the superclass receives this list object, and the
	 * constructor appends the entries after the super call.
	 */
	private final static List<Version> DB_VERSIONS = new LinkedList<Version>();
	private final static String CATALOG_SYNC = "sync";
	private final static String CATALOG_CONTACTS = "contacts";
	private final static String CATALOG_TASKS = "tasks";
	private final static String CATALOG_EVENTS = "events";
	private final static String CATALOG_MESSAGING = "messaging";
	private final static String CATALOG_EMAIL = "email";
	private final static String CATALOG_NOTES = "notes";
	private final static String CATALOG_BOOKMARK = "bookmark";

	public CreateDatabaseHelper(String dbName) throws SQLException {
		super(dbName, CreateDatabaseHelper.DB_VERSIONS);
		// Version numbers per catalog; events takes its number from EventsTables.VERSION, the rest
		// are written here.
		CreateDatabaseHelper.DB_VERSIONS.add(new Version(
				CreateDatabaseHelper.CATALOG_SYNC, 4));
		CreateDatabaseHelper.DB_VERSIONS.add(new Version(
				CreateDatabaseHelper.CATALOG_CONTACTS, 3));
		CreateDatabaseHelper.DB_VERSIONS.add(new Version(
				CreateDatabaseHelper.CATALOG_TASKS, 5));
		CreateDatabaseHelper.DB_VERSIONS.add(new Version(
				CreateDatabaseHelper.CATALOG_EVENTS, EventsTables.VERSION));
		CreateDatabaseHelper.DB_VERSIONS.add(new Version(
				CreateDatabaseHelper.CATALOG_MESSAGING, 4));
		CreateDatabaseHelper.DB_VERSIONS.add(new Version(
				CreateDatabaseHelper.CATALOG_EMAIL, 5));
		CreateDatabaseHelper.DB_VERSIONS.add(new Version(
				CreateDatabaseHelper.CATALOG_NOTES, 4));
		CreateDatabaseHelper.DB_VERSIONS.add(new Version(
				CreateDatabaseHelper.CATALOG_BOOKMARK, 2));
	}

	private static void createTable(final Connection connection,
			final String catalog) throws SQLException {
		// Names that match no branch fall through and create nothing.
		if (CreateDatabaseHelper.CATALOG_SYNC.equals(catalog)) {
			SyncTables.createSyncTables(connection);
		} else if (CreateDatabaseHelper.CATALOG_CONTACTS.equals(catalog)) {
			ContactsTables.createContactsTables(connection);
		} else if (CreateDatabaseHelper.CATALOG_TASKS.equals(catalog)) {
			TasksTables.createTables(connection);
		} else if (CreateDatabaseHelper.CATALOG_EVENTS.equals(catalog)) {
			EventsTables.createEventsTables(connection);
		} else if (CreateDatabaseHelper.CATALOG_MESSAGING.equals(catalog)) {
			MessageTables.createTables(connection);
		} else if (CreateDatabaseHelper.CATALOG_EMAIL.equals(catalog)) {
			CreateDatabaseHelper.createEmailTables(connection);
		} else if (CreateDatabaseHelper.CATALOG_NOTES.equals(catalog)) {
			CreateDatabaseHelper.createNotesTables(connection);
		} else if (CreateDatabaseHelper.CATALOG_BOOKMARK.equals(catalog)) {
			CreateDatabaseHelper.createBookmarkTables(connection);
		}
	}

	/**
	 * Both versions are passed on unchanged; each table class decides what differs between them,
	 * and unknown names do nothing.
	 */
	private static void updateTable(Connection connection,
			final String catalog, final int oldVersion, final int newVersion)
			throws SQLException {
		if (CreateDatabaseHelper.CATALOG_SYNC.equals(catalog)) {
			SyncTables.updateSyncTables(connection, oldVersion, newVersion);
		} else if (CreateDatabaseHelper.CATALOG_CONTACTS.equals(catalog)) {
			ContactsTables
					.updateContactsTables(connection, oldVersion, newVersion);
		} else if (CreateDatabaseHelper.CATALOG_TASKS.equals(catalog)) {
			TasksTables.updateTasksTables(connection, oldVersion, newVersion);
		} else if (CreateDatabaseHelper.CATALOG_EVENTS.equals(catalog)) {
			EventsTables
					.updateEventsTables(connection, oldVersion, newVersion);
		} else if (CreateDatabaseHelper.CATALOG_MESSAGING.equals(catalog)) {
			MessageTables
					.updateMessagingTables(connection, oldVersion, newVersion);
		} else if (CreateDatabaseHelper.CATALOG_EMAIL.equals(catalog)) {
			EmailTables.updateEmailTables(connection, oldVersion, newVersion);
		} else if (CreateDatabaseHelper.CATALOG_NOTES.equals(catalog)) {
			CreateDatabaseHelper.updateNotesTables(connection, oldVersion,
					newVersion);
		} else if (CreateDatabaseHelper.CATALOG_BOOKMARK.equals(catalog)) {
			CreateDatabaseHelper.updateBookmarkTables(connection, oldVersion,
					newVersion);
		}
	}

	@Override
	protected void onCreate(final Connection connection, final String catalog)
			throws SQLException {
		CreateDatabaseHelper.createTable(connection, catalog);
	}

	@Override
	protected void onUpdate(final Connection connection, final String catalog,
			final int oldVersion, final int newVersion) throws SQLException {
		// A stored version newer than this code's, for example 5 against 4, stops with an
		// exception instead of touching tables it cannot know.
		if (oldVersion > newVersion) {
			throw new RuntimeException(
					"Cannot handle new database structure on OLD version."
							+ "Older version:" + oldVersion
							+ " Current version:" + newVersion);
		}
		CreateDatabaseHelper.updateTable(connection, catalog, oldVersion,
				newVersion);
	}

	private static void createEmailTables(final Connection connection)
			throws SQLException {
		EmailTables.createTables(connection);
	}

	private static void createNotesTables(final Connection connection)
			throws SQLException {
		// NOTE IDs come from an identity column; SUMMARY's 512 matches the limit NotesOperator
		// truncates to, and both dates are NOT NULL.
		Statement statement = connection.createStatement();
		statement
				.executeUpdate("CREATE TABLE NOTE "
						+ "(ID INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY,"
						+ " CREATED_DATE BIGINT NOT NULL,"
						+ " MODIFIED_DATE BIGINT NOT NULL,"
						+ " SUMMARY VARCHAR(512),"
						+ "BODY LONG VARCHAR)");
		// One sync key row per note, filled only by the triggers created next.
		statement
				.executeUpdate("CREATE TABLE NOTE_SYNC_KEY (ID INTEGER, SYNC_KEY INTEGER)");
		// Triggers come after both CREATE TABLE statements since their bodies name NOTE and
		// NOTE_SYNC_KEY.
		CreateDatabaseHelper.createNotesTriggers(connection);
		statement.close();
	}

	private static void updateNotesTables(final Connection connection,
			final int oldVersion, final int newVersion) throws SQLException {
		// Equal versions mean nothing to migrate, and a null connection is skipped as well.
		if (oldVersion == newVersion) {
			return;
		}

		if (connection == null) {
			return;
		}

		// Triggers are dropped before the ALTER and rebuilt after it, so the column change runs
		// with no triggers on NOTE.
		CreateDatabaseHelper.dropNotesTriggers(connection);

		// Update database structure on new version of database.
		Statement statement = null;
		try {
			statement = connection.createStatement();
			// Sets SUMMARY to VARCHAR(512) whatever the older version was; the same statement runs
			// for every upgrade.
			String strSQL = "ALTER TABLE NOTE ALTER COLUMN SUMMARY SET DATA TYPE VARCHAR(512)";
			System.out.println(strSQL);
			statement.executeUpdate(strSQL);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				statement.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		CreateDatabaseHelper.createNotesTriggers(connection);
	}

	private static void createNotesTriggers(final Connection connection)
			throws SQLException {
		Statement statement = connection.createStatement();
		// New notes start at sync key 1 and each update adds one, so a note edited twice has key
		// 3.
		final int defaultSyncKey = 1;
		statement
				.executeUpdate("CREATE TRIGGER NOTE_INSERT AFTER INSERT ON NOTE "
						+ "REFERENCING NEW AS NEW "
						+ "FOR EACH ROW "
						+ "MODE DB2SQL "
						+ "INSERT INTO NOTE_SYNC_KEY (ID,SYNC_KEY) "
						+ "VALUES(NEW.ID,"
						+ defaultSyncKey
						+ ")");
		statement
				.executeUpdate("CREATE TRIGGER NOTE_UPDATE AFTER UPDATE ON NOTE "
						+ "REFERENCING OLD AS OLD "
						+ "FOR EACH ROW "
						+ "MODE DB2SQL "
						+ " UPDATE NOTE_SYNC_KEY SET SYNC_KEY=SYNC_KEY+1 WHERE (ID=OLD.ID)");
		// Deleting a note deletes its key row too, so a removed note leaves no key row behind.
		statement
				.executeUpdate("CREATE TRIGGER NOTE_DELETE AFTER DELETE ON NOTE "
						+ "REFERENCING OLD AS OLD "
						+ "FOR EACH ROW "
						+ "MODE DB2SQL "
						+ "DELETE FROM NOTE_SYNC_KEY WHERE (ID=OLD.ID)");
		statement.close();
	}

	private static void dropNotesTriggers(final Connection connection)
			throws SQLException {
		// These names must match the ones createNotesTriggers uses, or recreating them would fail
		// on a trigger that still exists.
		final String[] oldTriggers = { "NOTE_INSERT", "NOTE_UPDATE",
				"NOTE_DELETE" };
		DbOpenHelper.dropTriggers(oldTriggers, connection);
	}

	private static void createBookmarkTables(final Connection connection)
			throws SQLException {
		Statement statement = connection.createStatement();
		statement.executeUpdate("CREATE TABLE BOOKMARK "
				+ "(ID INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY,"
				+ "TITLE VARCHAR(50),"
				+ "URL VARCHAR(32672) " + ")");
		statement
				.executeUpdate("CREATE TABLE BOOKMARK_SYNC_KEY (ID INTEGER, SYNC_KEY INTEGER)");
		statement.close();
		CreateDatabaseHelper.createBookmarkTriggers(connection);
	}

	private static void updateBookmarkTables(Connection connection,
			int oldVersion, int newVersion) throws SQLException {
		// Bookmark upgrades change no columns; any version change only rebuilds the three
		// triggers.
		if (oldVersion != newVersion) {
			CreateDatabaseHelper.dropBookmarkTriggers(connection);
			CreateDatabaseHelper.createBookmarkTriggers(connection);
		}
	}

	private static void createBookmarkTriggers(final Connection connection)
			throws SQLException {
		Statement statement = connection.createStatement();
		// Same key scheme as notes: insert starts at 1, update adds one, delete removes the row.
		final int defaultSyncKey = 1;
		statement
				.executeUpdate("CREATE TRIGGER BOOKMARK_INSERT AFTER INSERT ON BOOKMARK "
						+ "REFERENCING NEW AS NEW "
						+ "FOR EACH ROW "
						+ "MODE DB2SQL "
						+ "INSERT INTO BOOKMARK_SYNC_KEY (ID,SYNC_KEY) "
						+ "VALUES(NEW.ID," + defaultSyncKey + ")");

		statement
				.executeUpdate("CREATE TRIGGER BOOKMARK_UPDATE AFTER UPDATE ON BOOKMARK "
						+ "REFERENCING OLD AS OLD "
						+ "FOR EACH ROW "
						+ "MODE DB2SQL "
						+ " UPDATE BOOKMARK_SYNC_KEY SET SYNC_KEY=SYNC_KEY+1 WHERE (ID=OLD.ID)");

		statement
				.executeUpdate("CREATE TRIGGER BOOKMARK_DELETE AFTER DELETE ON BOOKMARK "
						+ "REFERENCING OLD AS OLD "
						+ "FOR EACH ROW "
						+ "MODE DB2SQL "
						+ "DELETE FROM BOOKMARK_SYNC_KEY WHERE (ID=OLD.ID)");
		statement.close();
	}

	private static void dropBookmarkTriggers(final Connection connection)
			throws SQLException {
		final String[] dropTriggers = { "BOOKMARK_INSERT", "BOOKMARK_UPDATE",
				"BOOKMARK_DELETE" };
		DbOpenHelper.dropTriggers(dropTriggers, connection);
	}
}
