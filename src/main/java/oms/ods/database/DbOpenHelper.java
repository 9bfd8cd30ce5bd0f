package oms.ods.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Opens an embedded Derby database and keeps each catalog's schema version in the DB_VERSION
 * table. On the first open a catalog that is not stored yet gets onCreate, a stored one gets
 * onUpdate(stored, current), equal versions included; then its version is stored.
 */
public abstract class DbOpenHelper {

	public static class Version {
		public final String catalog;
		public final int version;

		public Version(String catalog, int version) {
			this.catalog = catalog;
			this.version = version;
		}
	}

	private final String mDbName;
	private final List<Version> mVersions;
	private Connection mConnection;

	public DbOpenHelper(String dbName, List<Version> versions) {
		mDbName = dbName;
		mVersions = versions;
	}

	protected abstract void onCreate(Connection connection, String catalog)
			throws SQLException;

	protected abstract void onUpdate(Connection connection, String catalog,
			int oldVersion, int newVersion) throws SQLException;

	/**
	 * The open connection; the first call opens the database and brings every catalog to its
	 * version.
	 */
	public synchronized Connection getConnection() throws SQLException {
		if (mConnection == null) {
			Connection connection = DriverManager.getConnection("jdbc:derby:"
					+ mDbName + ";create=true");
			checkVersions(connection);
			mConnection = connection;
		}
		return mConnection;
	}

	private void checkVersions(Connection connection) throws SQLException {
		Statement statement = connection.createStatement();
		ResultSet tables = connection.getMetaData().getTables(null, null,
				"DB_VERSION", null);
		if (!tables.next()) {
			statement.executeUpdate("CREATE TABLE DB_VERSION (CATALOG VARCHAR(50) PRIMARY KEY, VERSION INTEGER)");
		}
		tables.close();
		statement.close();
		for (Version version : mVersions) {
			PreparedStatement query = connection
					.prepareStatement("SELECT VERSION FROM DB_VERSION WHERE CATALOG=?");
			query.setString(1, version.catalog);
			ResultSet rs = query.executeQuery();
			boolean stored = rs.next();
			int oldVersion = stored ? rs.getInt(1) : 0;
			rs.close();
			query.close();
			PreparedStatement write;
			if (stored) {
				onUpdate(connection, version.catalog, oldVersion, version.version);
				write = connection
						.prepareStatement("UPDATE DB_VERSION SET VERSION=? WHERE CATALOG=?");
			} else {
				onCreate(connection, version.catalog);
				write = connection
						.prepareStatement("INSERT INTO DB_VERSION (VERSION,CATALOG) VALUES (?,?)");
			}
			write.setInt(1, version.version);
			write.setString(2, version.catalog);
			write.executeUpdate();
			write.close();
		}
	}

	/**
	 * Closes the connection and shuts the database down.
	 */
	public synchronized void close() {
		if (mConnection == null) {
			return;
		}
		try {
			mConnection.close();
			DriverManager.getConnection("jdbc:derby:" + mDbName + ";shutdown=true");
		} catch (SQLException e) {
			// Derby reports a clean shutdown as an exception.
		}
		mConnection = null;
	}

	/**
	 * Drops the named triggers; one that does not exist is passed over.
	 */
	public static void dropTriggers(String[] names, Connection connection)
			throws SQLException {
		Statement statement = connection.createStatement();
		for (String name : names) {
			try {
				statement.executeUpdate("DROP TRIGGER " + name);
			} catch (SQLException e) {
				// Not there: nothing to drop.
			}
		}
		statement.close();
	}
}
