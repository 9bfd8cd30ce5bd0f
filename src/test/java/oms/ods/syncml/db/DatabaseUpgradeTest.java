/*
 * Checks that the database is created on first use under the user data path and upgraded when it
 * is reopened. After the catalog versions are lowered and the update triggers dropped, reopening
 * must restore the versions, accept a 512-character note summary, and bring back the triggers that
 * raise sync keys on update.
 */
package oms.ods.syncml.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oms.ods.syncml.StorePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DatabaseUpgradeTest {

	private File mDir;

	@Before
	public void setUp() throws Exception {
		// Each run gets its own directory, and the shared DatabaseOperator is closed so that
		// getConn opens there.
		mDir = Files.createTempDirectory("odsdb").toFile();
		DatabaseOperator.instance().close();
		StorePath.setUserDataPath("data_path=" + mDir.getPath());
	}

	@After
	public void tearDown() {
		DatabaseOperator.instance().close();
	}

	/**
	 * Reads the first column of the first row, and assumes the query returns at least one row.
	 */
	private static int queryInt(Connection conn, String sql) throws SQLException {
		Statement s = conn.createStatement();
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int value = rs.getInt(1);
		s.close();
		return value;
	}

	@Test
	public void createdOnFirstUseAndUpgradedOnReopen() throws Exception {
		Connection conn = DatabaseOperator.instance().getConn();
		assertTrue(new File(mDir, "db").isDirectory());
		// The first getConn creates the db directory and records notes at version 4 and events at
		// EventsTables.VERSION.
		assertEquals(4, queryInt(conn, "SELECT VERSION FROM DB_VERSION WHERE CATALOG='notes'"));
		assertEquals(EventsTables.VERSION, queryInt(conn, "SELECT VERSION FROM DB_VERSION WHERE CATALOG='events'"));

		// An older schema: versions lowered, and the update triggers gone.
		Statement s = conn.createStatement();
		s.executeUpdate("UPDATE DB_VERSION SET VERSION=3 WHERE CATALOG='notes'");
		s.executeUpdate("UPDATE DB_VERSION SET VERSION=2 WHERE CATALOG='events'");
		s.executeUpdate("DROP TRIGGER NOTE_UPDATE");
		s.executeUpdate("DROP TRIGGER EVENTS_UPDATE");
		s.close();
		DatabaseOperator.instance().close();

		conn = DatabaseOperator.instance().getConn();
		assertEquals(4, queryInt(conn, "SELECT VERSION FROM DB_VERSION WHERE CATALOG='notes'"));
		assertEquals(EventsTables.VERSION, queryInt(conn, "SELECT VERSION FROM DB_VERSION WHERE CATALOG='events'"));
		s = conn.createStatement();
		StringBuilder summary = new StringBuilder();
		for (int i = 0; i < 512; i++) {
			summary.append('x');
		}
		// A 512-character summary must be stored whole after the upgrade.
		s.executeUpdate("INSERT INTO NOTE (CREATED_DATE,MODIFIED_DATE,SUMMARY) VALUES (1,1,'" + summary + "')");
		s.executeUpdate("UPDATE NOTE SET BODY='b'");
		s.executeUpdate("INSERT INTO EVENTS (TITLE) VALUES ('e')");
		s.executeUpdate("UPDATE EVENTS SET TITLE='f'");
		s.close();
		assertEquals(512, queryInt(conn, "SELECT LENGTH(SUMMARY) FROM NOTE"));
		// Each row is inserted and then updated once, so a key of 2 shows that the update triggers
		// were recreated.
		assertEquals(2, queryInt(conn, "SELECT SYNC_KEY FROM NOTE_SYNC_KEY"));
		assertEquals(2, queryInt(conn, "SELECT SYNC_KEY FROM EVENTS_SYNC_KEY"));
	}
}
