/*
 * Reads and writes CONTACTS rows through prepared statements on the connection DatabaseOperator
 * holds, and maps each row to a ContactStructure and back. Writes go through setValues, which
 * fills the first four parameters in the same column order for INSERT and UPDATE. Every query goes
 * through read, which maps the five selected columns and closes the statement. Each write method
 * calls dataChanged only after its statement ran without throwing, so observers hear of no failed
 * change. getSameObjId filters in SQL by display name and unmapped id, then compares first and
 * last names in Java.
 */
package oms.ods.syncml.datastore.contacts;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import oms.ods.syncml.datastore.IDataChangeObserver;
import oms.ods.syncml.datastore.IPimOperator;
import oms.ods.syncml.datastore.SameObjId;
import oms.ods.syncml.db.DatabaseOperator;

/**
 * The contacts store over the CONTACTS table; CONTACTS_SYNC_KEY is kept by its triggers. Every
 * add, update and delete notifies the registered observers afterwards.
 */
public class ContactsOperator implements IPimOperator {

	private static ContactsOperator mInstance;

	/**
	 * Observers in registration order; one registered twice is notified twice, and remove drops
	 * one entry at a time.
	 */
	private List<IDataChangeObserver> mObserver = new ArrayList<IDataChangeObserver>();

	public static synchronized ContactsOperator instance() {
		if (mInstance == null) {
			mInstance = new ContactsOperator();
		}
		return mInstance;
	}

	/**
	 * The connection is asked for on each call, so a database closed and opened again is used
	 * anew.
	 */
	private Connection getConn() {
		return DatabaseOperator.instance().getConn();
	}

	public void registerObserver(IDataChangeObserver observer) {
		mObserver.add(observer);
	}

	public void unregisterObserver(IDataChangeObserver observer) {
		mObserver.remove(observer);
	}

	private void dataChanged() {
		// The loop runs over a copy, so an observer that registers or unregisters from inside
		// changed() cannot break it with ConcurrentModificationException.
		for (IDataChangeObserver item : new ArrayList<IDataChangeObserver>(mObserver)) {
			item.changed();
		}
	}

	public int add(Object contact) throws SQLException {
		int id = 0;
		// ID is left out because CONTACTS generates it; RETURN_GENERATED_KEYS makes
		// getGeneratedKeys yield the new value, and id stays 0 if no key row comes back.
		PreparedStatement statement = getConn().prepareStatement(
				"INSERT INTO CONTACTS(FIRST_NAME,LAST_NAME,DISPLAY_NAME,BLOCKED) VALUES (?,?,?,?)",
				Statement.RETURN_GENERATED_KEYS);
		setValues(statement, contact);
		statement.executeUpdate();
		ResultSet rs = statement.getGeneratedKeys();
		if (rs.next()) {
			id = rs.getInt(1);
		}
		statement.close();
		// Observers hear only after the insert, so one that reloads sees the new row.
		dataChanged();
		return id;
	}

	public boolean update(int id, Object contact) throws SQLException {
		PreparedStatement statement = getConn().prepareStatement(
				"UPDATE CONTACTS SET FIRST_NAME=?,LAST_NAME=?,DISPLAY_NAME=?,BLOCKED=? WHERE (ID=?)");
		setValues(statement, contact);
		// Parameter 5 is the WHERE id, after the four parameters that setValues fills.
		statement.setInt(5, id);
		statement.executeUpdate();
		statement.close();
		dataChanged();
		// The method returns true even when no row has this id, because the update count is not
		// checked.
		return true;
	}

	private void setValues(PreparedStatement statement, Object obj) throws SQLException {
		// Any object other than a ContactStructure makes this cast throw ClassCastException before
		// anything is written.
		ContactStructure contact = (ContactStructure) obj;
		statement.setString(1, contact.getFirstName());
		statement.setString(2, contact.getLastName());
		statement.setString(3, contact.getDisplayName());
		// BLOCKED is an INTEGER column: true is stored as 1 and false as 0.
		statement.setInt(4, contact.getBlocked() ? 1 : 0);
	}

	public boolean delete(int id) throws SQLException {
		PreparedStatement statement = getConn().prepareStatement("DELETE FROM CONTACTS WHERE (ID=?)");
		statement.setInt(1, id);
		statement.executeUpdate();
		statement.close();
		dataChanged();
		return true;
	}

	/**
	 * Null when no row has this id.
	 */
	public ContactStructure load(int id) throws SQLException {
		PreparedStatement statement = getConn().prepareStatement(
				"SELECT ID,FIRST_NAME,LAST_NAME,DISPLAY_NAME,BLOCKED FROM CONTACTS WHERE (ID=?)");
		statement.setInt(1, id);
		List<ContactStructure> result = read(statement);
		// Only the first row is used; ID is the primary key, so at most one row matches.
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * A contact with the same names that is not yet paired in MAP with an item of this sync
	 * source, or null.
	 */
	public SameObjId getSameObjId(Object obj, int syncSourceId) throws SQLException {
		ContactStructure contact = (ContactStructure) obj;
		// CHAR(ID) turns the integer id into text so it can be compared with the VARCHAR
		// SERVER_ITEM_ID of MAP.
		PreparedStatement statement = getConn().prepareStatement(
				"SELECT ID,FIRST_NAME,LAST_NAME,DISPLAY_NAME,BLOCKED FROM CONTACTS"
						+ " WHERE (DISPLAY_NAME=? AND CHAR(ID) NOT IN"
						+ " (SELECT SERVER_ITEM_ID FROM MAP WHERE (DEVICE_SYNC_SOURCE_ID=?)))");
		// In SQL, DISPLAY_NAME=NULL is never true, so a contact with a null display name finds no
		// match here.
		statement.setString(1, contact.getDisplayName());
		statement.setInt(2, syncSourceId);
		// Names are compared with Objects.equals, so two null first names (or last names) count as
		// equal; the first row that matches wins.
		for (ContactStructure same : read(statement)) {
			if (Objects.equals(contact.getFirstName(), same.getFirstName())
					&& Objects.equals(contact.getLastName(), same.getLastName())) {
				return new SameObjId(same.getId());
			}
		}
		return null;
	}

	public void deleteAll() throws SQLException {
		PreparedStatement statement = getConn().prepareStatement("DELETE FROM CONTACTS");
		statement.executeUpdate();
		statement.close();
		// One notification covers the whole delete, whatever the row count.
		dataChanged();
	}

	/**
	 * All contacts, sorted by display name.
	 */
	public ContactStructure[] loadAll() throws SQLException {
		PreparedStatement statement = getConn().prepareStatement(
				"SELECT ID,FIRST_NAME,LAST_NAME,DISPLAY_NAME,BLOCKED FROM CONTACTS ORDER BY DISPLAY_NAME,ID");
		List<ContactStructure> result = read(statement);
		return result.toArray(new ContactStructure[result.size()]);
	}

	/**
	 * Builds one ContactStructure per row from columns 1 to 5, in the SELECT order all callers
	 * use, and closes result set and statement after the loop; no rows give an empty list.
	 */
	private List<ContactStructure> read(PreparedStatement statement) throws SQLException {
		List<ContactStructure> result = new ArrayList<ContactStructure>();
		ResultSet rs = statement.executeQuery();
		while (rs.next()) {
			ContactStructure contact = new ContactStructure();
			contact.setId(rs.getInt(1));
			contact.setFirstName(rs.getString(2));
			contact.setLastName(rs.getString(3));
			contact.setDisplayName(rs.getString(4));
			contact.setBlocked(rs.getInt(5) != 0);
			result.add(contact);
		}
		rs.close();
		statement.close();
		return result;
	}
}
