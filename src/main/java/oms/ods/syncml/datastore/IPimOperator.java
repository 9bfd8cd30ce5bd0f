package oms.ods.syncml.datastore;

import java.sql.SQLException;

/**
 * The suite's side of one kind of item: its store in the database.
 */
public interface IPimOperator {

	int add(Object obj) throws SQLException;

	boolean delete(int id) throws SQLException;

	Object load(int id) throws SQLException;

	boolean update(int id, Object obj) throws SQLException;

	/**
	 * An item equal to obj that is not yet paired with an item of this sync source, or null.
	 */
	SameObjId getSameObjId(Object obj, int syncSourceId) throws SQLException;

	void deleteAll() throws SQLException;
}
