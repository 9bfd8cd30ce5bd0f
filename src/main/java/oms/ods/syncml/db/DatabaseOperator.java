package oms.ods.syncml.db;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import oms.ods.syncml.StorePath;

/**
 * The suite's one database, under the user data folder, created and upgraded through
 * CreateDatabaseHelper.
 */
public class DatabaseOperator {

	private static DatabaseOperator mInstance;

	private CreateDatabaseHelper mHelper;

	public static synchronized DatabaseOperator instance() {
		if (mInstance == null) {
			mInstance = new DatabaseOperator();
		}
		return mInstance;
	}

	public synchronized Connection getConn() {
		try {
			if (mHelper == null) {
				System.setProperty("derby.stream.error.file",
						StorePath.getUserDataPath() + "derby.log");
				mHelper = new CreateDatabaseHelper(StorePath.getDatabasePath()
						.replace(File.separatorChar, '/'));
			}
			return mHelper.getConnection();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Closes the database for the program's exit.
	 */
	public synchronized void close() {
		if (mHelper != null) {
			mHelper.close();
			mHelper = null;
		}
	}
}
