/*
 * Converts between Outlook note items and vNote bytes through a VNotesOperator: compose splits the
 * item's body at its first CRLF into summary and body, and parse joins them back, so text like
 * "Title\r\nText" round-trips.
 */
package oms.ods.plugin.outlook.datastore.notes;

import oms.android.vdata.note.NoteStructure;
import oms.mapi.BaseOutlookItemData;
import oms.mapi.OutlookNoteItem;
import oms.ods.plugin.outlook.datastore.IOutlookDataComposer;
import oms.ods.syncml.datastore.notes.VNotesOperator;
import oms.util.StringUtil;

public class OutlookNotesComposer implements IOutlookDataComposer {
	private VNotesOperator vOperator;

	public OutlookNotesComposer() {
		vOperator = new VNotesOperator();
	}

	public byte[] compose(BaseOutlookItemData obj) {
		if (obj != null) {
			OutlookNoteItem item = (OutlookNoteItem) obj;
			NoteStructure note = new NoteStructure();
			note.setModified(item.lastModificationTime);
			note.setCreated(note.getModified());
			String body = item.body;
			// Only the first CRLF splits; later ones stay in the note body, and a body with none
			// becomes the summary alone.
			int titleDelimiter = body.indexOf("\r\n");
			if (titleDelimiter != -1) {
				note.setSummary(body.substring(0, titleDelimiter));
				note.setBody(body.substring(titleDelimiter + 2));
			} else {
				note.setSummary(body);
			}
			return vOperator.compose(note);
		}
		return null;
	}

	public BaseOutlookItemData parse(byte[] data) {
		NoteStructure note = (NoteStructure) vOperator.parse(data);
		if (note != null) {
			OutlookNoteItem item = new OutlookNoteItem();
			String body = "";
			if (!StringUtil.isNullOrEmpty(note.getSummary())) {
				body += note.getSummary();
			}
			if (!StringUtil.isNullOrEmpty(note.getBody())) {
				// With an empty summary the result starts with CRLF, and subject still takes the
				// raw summary as returned.
				body += "\r\n" + note.getBody();
			}
			item.body = body;
			item.subject = note.getSummary();
			return item;
		}
		return null;
	}
}
