/*
 * Connects notes to the sync engine. The base class gets the note URI, LanguageManager.NOTE, the
 * connection and the NOTE_SYNC_KEY query, and NotesOperator runs on the same connection. compose
 * and parse cast and forward to one VNotesOperator.
 */
package oms.ods.syncml.datastore.notes;

import java.sql.Connection;

import oms.android.vdata.note.NoteStructure;
import oms.ods.language.LanguageManager;
import oms.ods.syncml.SyncSource;
import oms.ods.syncml.datastore.IPimOperator;

/**
 * Notes as a sync source: NotesOperator on the given connection, items as vNote bytes.
 */
public class NotesSyncSource extends SyncSource {

	public static final String URI = "./note";

	private final NotesOperator mOperator;
	private final VNotesOperator mVNotes = new VNotesOperator();

	public NotesSyncSource(Connection conn) {
		super(URI, LanguageManager.NOTE, conn, "SELECT ID,SYNC_KEY FROM NOTE_SYNC_KEY",
				"NOTE_SYNC_KEY");
		mOperator = new NotesOperator(conn);
	}

	public IPimOperator getOperator() {
		return mOperator;
	}

	public byte[] compose(Object item) {
		return mVNotes.compose((NoteStructure) item);
	}

	public Object parse(byte[] data) {
		return mVNotes.parse(data);
	}
}
