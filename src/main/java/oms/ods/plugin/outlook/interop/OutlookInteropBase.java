/*
 * Base for Outlook folder access that delegates every call to a MapiOperator bound to one folder
 * id. Callers open the folder with initFolder, which runs init, logon and openFolder in that
 * order, then use the item queries, then call releaseFolder to undo those steps in reverse.
 */
package oms.ods.plugin.outlook.interop;

import android.util.Log;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import oms.mapi.MapiOperator;
import oms.mapi.OutlookIdSyncKey;
import oms.ods.syncml.IdSyncKey;

public abstract class OutlookInteropBase {
	private static final String TAG = "OutlookInteropBase";

	protected MapiOperator mOperator;

	private static ActiveXComponent mOutlook;

	private static Dispatch mNameSpace;

	protected Dispatch currentFolder;

	protected Dispatch currentItems;

	private int folderId;

	public OutlookInteropBase(int outlookFolderId) {
		this.folderId = outlookFolderId;
		mOperator = new MapiOperator();
	}

	/**
	 * Read the items which contained into outlook.
	 */
	public List<IdSyncKey> getCurrentItemsInOutlook() {
		LinkedList<IdSyncKey> lstItems = new LinkedList<IdSyncKey>();
		OutlookIdSyncKey[] items = mOperator.getItems();
		if (items != null) {
			for (OutlookIdSyncKey item : items) {
				// The numeric sync key is stored as its decimal string, e.g. 42 becomes "42".
				lstItems.add(new IdSyncKey(item.id, Long.toString(item.key)));
			}
		}

		// The list order follows IdSyncKey's natural ordering rather than the order the operator
		// returned.
		Collections.sort(lstItems);
		return lstItems;
	}

	/**
	 * Delete all the items contained in outlook.
	 */
	public void deleteAllItemsInOutlook() {
		mOperator.deleteAll();
	}

	public String getItemSyncKey(String id) {
		Log.e(getClass().toString(), "getItemSyncKey id=" + id);
		return Long.toString(mOperator.getSyncKey(id));
	}

	protected Dispatch getOutlookItemByEntryId(String entryId) {
		// Returns null rather than calling into COM when the shared namespace is unset.
		if (mNameSpace != null) {
			return Dispatch.call(mNameSpace, "GetItemFromID", entryId)
					.toDispatch();
		}
		return null;
	}

	/**
	 * Open the outlook folder(s).
	 */
	public void initFolder() {
		mOperator.init();
		mOperator.logon();
		mOperator.openFolder(folderId);
	}

	/**
	 * Release the outlook folder(s).
	 */
	public void releaseFolder() {
		mOperator.closeFolder();
		mOperator.logoff();
		mOperator.release();
	}
}
