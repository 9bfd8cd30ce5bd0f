/*
 * Ties Outlook folder 12 to the notes composer for OutlookSyncPeer.
 */
package oms.ods.plugin.outlook.interop;

import oms.mapi.BaseOutlookItemData;
import oms.mapi.OutlookNoteItem;
import oms.ods.plugin.outlook.datastore.notes.OutlookNotesComposer;

/**
 * Outlook's notes folder, its items as vNotes.
 */
public class OutlookNotesInterop extends OutlookSyncPeer {

	public static final int FOLDER_ID = 12;

	public OutlookNotesInterop() {
		super(FOLDER_ID, new OutlookNotesComposer());
	}

	/**
	 * OutlookSyncPeer.getItem fills this empty note before the composer turns it into bytes.
	 */
	protected BaseOutlookItemData newItem() {
		return new OutlookNoteItem();
	}
}
