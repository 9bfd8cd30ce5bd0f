/*
 * Ties Outlook folder 10 to the contacts composer for OutlookSyncPeer.
 */
package oms.ods.plugin.outlook.interop;

import oms.mapi.BaseOutlookItemData;
import oms.mapi.OutlookContactItem;
import oms.ods.plugin.outlook.datastore.contacts.OutlookContactsComposer;

/**
 * Outlook's contacts folder, its items as vCards.
 */
public class OutlookContactsInterop extends OutlookSyncPeer {

	public static final int FOLDER_ID = 10;

	public OutlookContactsInterop() {
		super(FOLDER_ID, new OutlookContactsComposer());
	}

	/**
	 * OutlookSyncPeer.getItem fills this empty contact before the composer writes its vCard.
	 */
	protected BaseOutlookItemData newItem() {
		return new OutlookContactItem();
	}
}
