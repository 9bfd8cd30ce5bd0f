/*
 * Tests NotesOperator on a fresh database per test, counting the change notifications it sends to
 * a registered observer and reading sync keys straight from NOTE_SYNC_KEY. It covers storing,
 * updating and deleting notes, matching an incoming note to a stored one unless a MAP row already
 * links that note for the same source, and limiting the summary on update. The last test wraps the
 * connection in a dynamic proxy to record every statement the operator creates.
 */
package oms.ods.syncml.datastore.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oms.android.vdata.note.NoteStructure;
import oms.ods.syncml.StorePath;
import oms.ods.syncml.datastore.IDataChangeObserver;
import oms.ods.syncml.db.DatabaseOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NotesOperatorTest {

	private Connection mConn;
	private NotesOperator mOperator;
	private int mChanges;

	@Before
	public void setUp() throws Exception {
		DatabaseOperator.instance().close();
		StorePath.setUserDataPath("data_path=" + Files.createTempDirectory("odsnotes"));
		mConn = DatabaseOperator.instance().getConn();
		mOperator = new NotesOperator(mConn);
		// Each notification adds one to mChanges, which the first test checks after each group of
		// writes.
		mOperator.registerObserver(new IDataChangeObserver() {
			public void changed() {
				mChanges++;
			}
		});
	}

	@After
	public void tearDown() {
		DatabaseOperator.instance().close();
	}

	private static NoteStructure note(String summary, String body) {
		NoteStructure note = new NoteStructure();
		note.setSummary(summary);
		note.setBody(body);
		return note;
	}

	private int syncKey(int id) throws SQLException {
		PreparedStatement s = mConn.prepareStatement("SELECT SYNC_KEY FROM NOTE_SYNC_KEY WHERE ID=?");
		s.setInt(1, id);
		ResultSet rs = s.executeQuery();
		// -1 means the key row is gone.
		int key = rs.next() ? rs.getInt(1) : -1;
		s.close();
		return key;
	}

	@Test
	public void storesNotesAndCountsSyncKeys() throws Exception {
		// The body keeps its CRLF, and a null body is accepted.
		int first = mOperator.add(note("Shop", "milk\r\neggs"));
		int second = mOperator.add(note("Call", null));
		assertEquals(2, mOperator.loadAll().length);
		assertEquals(1, syncKey(first));

		NoteStructure loaded = (NoteStructure) mOperator.load(first);
		assertEquals("Shop", loaded.getSummary());
		assertEquals("milk\r\neggs", loaded.getBody());
		assertNotNull(loaded.getCreated());

		mOperator.update(first, note("Shop", "bread"));
		mOperator.update(first, note("Shop", "rice"));
		// The add gives key 1, and each of the two updates adds one.
		assertEquals(3, syncKey(first));
		assertEquals("rice", ((NoteStructure) mOperator.load(first)).getBody());

		mOperator.delete(second);
		assertNull(mOperator.load(second));
		assertEquals(-1, syncKey(second));
		// Two adds, two updates and one delete make five notifications, one for each write.
		assertEquals(5, mChanges);

		mOperator.deleteAll();
		assertEquals(0, mOperator.loadAll().length);
		// deleteAll sends a single notification.
		assertEquals(6, mChanges);
	}

	@Test
	public void sameObjectIsFoundOnlyWhenNotMapped() throws Exception {
		int id = mOperator.add(note("Shop", "milk"));
		mOperator.add(note("Shop", "bread"));
		// Summary and body both have to match: "milk" finds the first note, and "tea" finds none.
		assertEquals(id, mOperator.getSameObjId(note("Shop", "milk"), 7).id);
		assertNull(mOperator.getSameObjId(note("Shop", "tea"), 7));

		// Maps the note's id, as text, to a client item for source 7; afterwards source 7 gets no
		// match while source 8 still does.
		PreparedStatement s = mConn.prepareStatement("INSERT INTO MAP (DEVICE_SYNC_SOURCE_ID,SERVER_ITEM_ID,CLIENT_ITEM_ID) VALUES (7,?,'p1')");
		s.setString(1, Integer.toString(id));
		s.executeUpdate();
		s.close();
		assertNull(mOperator.getSameObjId(note("Shop", "milk"), 7));
		assertEquals(id, mOperator.getSameObjId(note("Shop", "milk"), 8).id);
	}

	@Test
	public void updateLimitsTheSummaryAndClosesItsStatement() throws Exception {
		final List<Statement> made = new ArrayList<Statement>();
		// Each call is forwarded to the real connection, and any Statement it returns is recorded,
		// so created and prepared statements are both covered.
		NotesOperator operator = new NotesOperator((Connection) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					Object result = method.invoke(mConn, args);
					if (result instanceof Statement) {
						made.add((Statement) result);
					}
					return result;
				}));
		int id = operator.add(note("Shop", "milk"));
		// 14 characters repeated 40 times make 560, so the stored summary must be cut to its first
		// 512.
		String summary = "Shopping list ".repeat(40);
		operator.update(id, note(summary, "bread"));
		assertEquals(summary.substring(0, 512), ((NoteStructure) operator.load(id)).getSummary());
		// Every statement made during add, update and load must be closed by now.
		for (Statement statement : made) {
			assertTrue(statement.isClosed());
		}
	}
}
