/*
 * Stores sync notes in the NOTE table over one shared JDBC connection, reached through the
 * singleton that instance() creates on first use. Writes pass notes through structProcess, which
 * truncates the summary and body in place, and fill missing dates with the current time. Each add,
 * update, delete and deleteAll call notifies the registered observers after the statement runs.
 * getSameObjId looks for a stored note with the same content that is not yet mapped for a given
 * sync source and returns its id wrapped in SameObjId, or null.
 */
package oms.ods.syncml.datastore.notes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import oms.android.vdata.note.NoteStructure;
import oms.ods.protocol.TextUtils;
import oms.ods.syncml.datastore.IDataChangeObserver;
import oms.ods.syncml.datastore.IPimOperator;
import oms.ods.syncml.datastore.SameObjId;
import oms.ods.syncml.db.DatabaseOperator;

public class NotesOperator implements IPimOperator {

	private Connection mConn;
	/**
	 * SUMMARY matches the 512-character width of the NOTE.SUMMARY column; both values are the
	 * limits handed to TextUtils.getLimitedBody.
	 */
	private static final int SUMMARY = 512;
	private static final int DESCRIPTION = 10000;

	  private List<IDataChangeObserver> mObserver;

	  NotesOperator(Connection conn) {
	    this.mConn = conn;
	    this.mObserver = new ArrayList<IDataChangeObserver>();
	  }

	  public void registerObserver(IDataChangeObserver observer) {
	    this.mObserver.add(observer);
	  }

	  public void unregisterObserver(IDataChangeObserver observer) {
	    this.mObserver.remove(observer);
	  }

	  /**
	   * Runs on the caller's thread after the write is done; an observer that throws stops the
	   * ones after it from being told.
	   */
	  private void dataChanged() {
	    for (IDataChangeObserver item : this.mObserver) {
	      item.changed();
	    }
	  }
	  
	private static NotesOperator mInstance;
	/**
	 * Built on first call from DatabaseOperator's connection; later calls return the same object,
	 * so observers registered on it hear about every write made through it.
	 */
	public static NotesOperator instance () {
		if (mInstance == null) {
			mInstance = new NotesOperator(DatabaseOperator.instance().getConn());
		}
		
		return mInstance;
	}
	

	@Override
	public int add(Object obj) throws SQLException {
		int id = 0;
		// structProcess truncates the caller's object in place, so the note passed in is changed
		// as well.
		NoteStructure note = this.structProcess((NoteStructure)obj);
		PreparedStatement statement = this.mConn.prepareStatement("INSERT INTO NOTE(CREATED_DATE,MODIFIED_DATE,SUMMARY,BODY) VALUES (?,?,?,?)", Statement.RETURN_GENERATED_KEYS);		
		
		// Null dates become the current time, so the NOT NULL date columns always receive a value.
		statement.setLong(1, this.getLongValue(note.getCreated()));
		statement.setLong(2, this.getLongValue(note.getModified()));
		statement.setString(3, note.getSummary());
		statement.setString(4, note.getBody());
		statement.executeUpdate();
		// Reads the identity value the database assigned to the new row; if no key comes back, 0
		// is returned.
		ResultSet rs = statement.getGeneratedKeys();
		if (rs.next()) {
			id = rs.getInt(1);
		}
		statement.close();
		statement = null;
		this.dataChanged();
		return id;
	}

	private NoteStructure structProcess (NoteStructure note)
	{
		note.setSummary( TextUtils.getLimitedBody(note.getSummary(),SUMMARY));
		note.setBody( TextUtils.getLimitedBody( note.getBody(), DESCRIPTION ) );

		return note;
	}
	
	/**
	 * Returns the value unchanged, or the current time in epoch milliseconds when it is null.
	 */
	private Long getLongValue( Long value )
	{
		if( value == null )
		{
			Calendar c = Calendar.getInstance();
			return c.getTimeInMillis();
		}

		return value;
	}	
	
	@Override
	public boolean delete(int id) throws SQLException {
		// Returns true even when no row has that id, and observers are told either way.
		PreparedStatement statement = this.mConn.prepareStatement("DELETE FROM NOTE WHERE (ID=?)");
		statement.setInt(1, id);		
		statement.executeUpdate();
		statement.close();
		this.dataChanged();
		return true;
	}

	@Override
	public Object load(int id) throws SQLException {
		NoteStructure result = null;
		PreparedStatement statement = this.mConn.prepareStatement("SELECT CREATED_DATE,MODIFIED_DATE,SUMMARY,BODY FROM NOTE WHERE (ID=?)");
		statement.setInt(1, id);
		ResultSet rs = statement.executeQuery();
		if (rs.next()) {
			result = new NoteStructure();
			// A stored 0 is treated as unset and leaves the date null; getLong also yields 0 for
			// SQL NULL.
			if( rs.getLong(1) != 0 ) result.setCreated(rs.getLong(1));
			if( rs.getLong(2) != 0 ) result.setModified(rs.getLong(2));

			result.setSummary(rs.getString(3));
			result.setBody(rs.getString(4));
			result.setId(id);
		}
		rs.close();
		statement.close();
		// Returns null when no row has the id; a found note is truncated again before it is
		// returned.
		return result == null ? null : structProcess(result);
	}

	/**
	 * Reads every note without BODY, so entries carry only id, dates and summary; an empty table
	 * gives a zero-length array.
	 */
	public NoteStructure[] loadAll() throws SQLException {
		ArrayList<NoteStructure> tmp = new ArrayList<NoteStructure>();
		PreparedStatement statement = this.mConn.prepareStatement("SELECT ID,CREATED_DATE,MODIFIED_DATE,SUMMARY FROM NOTE");
		ResultSet rs = statement.executeQuery();
		while (rs.next()) {
			NoteStructure note = new NoteStructure();
			note.setId(rs.getInt(1));

			if( rs.getLong(2) != 0 ) note.setCreated(rs.getLong(2));
			if( rs.getLong(3) != 0 ) note.setModified(rs.getLong(3));
			
			note.setSummary(rs.getString(4));
			tmp.add(structProcess(note));
		}
		rs.close();
		statement.close();
		NoteStructure[] result = new NoteStructure[tmp.size()];
		tmp.toArray(result);
		tmp.clear();
		tmp = null;
		return result;
	}

	@Override
	public boolean update(int id, Object obj) throws SQLException {
		// Overwrites all four columns, so a null created date is replaced by now rather than
		// keeping the stored value.
		NoteStructure note = this.structProcess((NoteStructure)obj);
		PreparedStatement statement = this.mConn.prepareStatement("UPDATE NOTE SET CREATED_DATE =?,MODIFIED_DATE =?,SUMMARY =?,BODY =? WHERE (ID =?)",Statement.RETURN_GENERATED_KEYS);
		statement.setLong(1, this.getLongValue(note.getCreated()));
		statement.setLong(2, this.getLongValue(note.getModified()));
		statement.setString(3, note.getSummary());
		statement.setString(4, note.getBody());
		statement.setInt(5, id);
		// The NOTE_UPDATE trigger raises this note's sync key by one.
		statement.executeUpdate();
		statement.close();
		this.dataChanged();
		return true;
	}

	@Override
	public SameObjId getSameObjId(Object obj, int syncSourceId) throws SQLException {

		SameObjId result = null;
		NoteStructure note = (NoteStructure)obj;
		
		// Candidates share the truncated summary, and their id, as text, does not appear as
		// SERVER_ITEM_ID in MAP for this sync source.
		String strSql = 
			"SELECT ID FROM NOTE WHERE ( SUMMARY=? AND CHAR(ID) NOT IN (SELECT SERVER_ITEM_ID FROM MAP WHERE (DEVICE_SYNC_SOURCE_ID=?)))";		
		PreparedStatement statement = this.mConn
				.prepareStatement(strSql);
		
		statement.setString(1, TextUtils.getLimitedBody(note.getSummary(),SUMMARY));
		statement.setInt(2, syncSourceId);		
		ResultSet rs = statement.executeQuery();
		// Each candidate is reloaded in full and compared on body and summary; the first match
		// wins, otherwise the result stays null.
		while (rs.next()) {
			int id = rs.getInt(1);
			NoteStructure temp = (NoteStructure)this.load(id);
			if (this.isSame(note, temp)) {
				result = new SameObjId(id);
				break;
			}
		}
		rs.close();
		statement.close();
		return result;

	}

	/**
	 * Both sides are truncated the same way before their bytes are compared, so an incoming note
	 * longer than the limits still matches its stored, truncated copy.
	 */
	private boolean isSame (NoteStructure note, NoteStructure temp) {
		ObjectComparer comparer = new ObjectComparer();

		if (!comparer.compareBytes(TextUtils.getLimitedBody(note.getBody(),DESCRIPTION).getBytes(), TextUtils.getLimitedBody(temp.getBody(),DESCRIPTION).getBytes()))
			return false;
		if (!comparer.compareBytes(TextUtils.getLimitedBody(note.getSummary(),SUMMARY).getBytes(), TextUtils.getLimitedBody(temp.getSummary(),SUMMARY).getBytes()))
			return false;
		return true;
	}

	@Override
	public void deleteAll() throws SQLException {
		// Removes every note; the NOTE_DELETE trigger removes the matching sync key rows.
		PreparedStatement statement = this.mConn.prepareStatement("DELETE FROM NOTE");
		statement.executeUpdate();
		statement.close();
		this.dataChanged();
		return;		
	}

}
