package oms.ods.plugin.outlook.interop;

import java.io.IOException;
import java.util.List;

import oms.mapi.BaseOutlookItemData;
import oms.ods.plugin.outlook.datastore.IOutlookDataComposer;
import oms.ods.staus.OdsStatus;
import oms.ods.syncml.ISyncPeer;
import oms.ods.syncml.IdSyncKey;

/**
 * One Outlook folder as a sync peer: its items through MapiOperator, their bytes through the
 * folder's composer. Outlook is device 2 in the MAP and the sync log.
 */
public abstract class OutlookSyncPeer extends OutlookInteropBase implements ISyncPeer {

	public static final int DEVICE = 2;

	private final IOutlookDataComposer mComposer;

	protected OutlookSyncPeer(int outlookFolderId, IOutlookDataComposer composer) {
		super(outlookFolderId);
		mComposer = composer;
	}

	/**
	 * The peer for the folder of a sync source ("./note", "./event", "./contact"), or null for another.
	 */
	public static OutlookSyncPeer create(String sourceUri) {
		if ("./note".equals(sourceUri)) {
			return new OutlookNotesInterop();
		}
		if ("./event".equals(sourceUri)) {
			return new OutlookCalendarInterop();
		}
		if ("./contact".equals(sourceUri)) {
			return new OutlookContactsInterop();
		}
		return null;
	}

	/**
	 * An empty item of the folder's type.
	 */
	protected abstract BaseOutlookItemData newItem();

	public int getDevice() {
		return DEVICE;
	}

	public void open() throws IOException {
		if (!OdsStatus.isOutlookInstalled()) {
			throw new IOException("Outlook is not installed");
		}
		initFolder();
	}

	public List<IdSyncKey> getItems() {
		return getCurrentItemsInOutlook();
	}

	public byte[] getItem(String id) throws IOException {
		BaseOutlookItemData item = newItem();
		if (!mOperator.getItem(id, item)) {
			throw new IOException("No Outlook item " + id);
		}
		return mComposer.compose(item);
	}

	public IdSyncKey putItem(String id, byte[] data) throws IOException {
		BaseOutlookItemData item = mComposer.parse(data);
		if (item == null) {
			throw new IOException("No Outlook item in the data");
		}
		id = mOperator.saveItem(id, item);
		return new IdSyncKey(id, getItemSyncKey(id));
	}

	public void deleteItem(String id) throws IOException {
		if (!mOperator.deleteItem(id)) {
			throw new IOException("Outlook item " + id + " was not deleted");
		}
	}

	public void close() {
		releaseFolder();
	}
}
