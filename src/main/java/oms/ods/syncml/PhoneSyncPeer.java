package oms.ods.syncml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oms.ods.obex.client.BaseObexClientImp;
import oms.ods.staus.OdsStatus;
import oms.ods.ui.DevicesManager;

/**
 * The phone as a sync peer, over OBEX with the sync store's Target. The phone keeps each source's
 * items under the source's name ("note" for "./note"): GET of the name with type
 * x-ods/sync-list lists "id TAB key" lines, GET of "name/id" reads an item and with type
 * x-ods/sync-key its key, PUT of "name/id" writes one (the suite names new items) and a PUT
 * without body deletes it.
 */
public class PhoneSyncPeer extends BaseObexClientImp implements ISyncPeer {

	private static final byte[] TARGET = "7d3e5a10-2b4c-4f8e-9a61-c05b8e2d4f37".getBytes();

	private static final byte[] MIME = "x-ods/sync-item".getBytes();

	private static final String TYPE_LIST = "x-ods/sync-list";

	private static final String TYPE_KEY = "x-ods/sync-key";

	private final String mSource;

	public PhoneSyncPeer(String sourceUri) {
		super(TARGET, MIME);
		mSource = sourceUri.substring(sourceUri.lastIndexOf('/') + 1);
	}

	public int getDevice() {
		return 1;
	}

	public void open() throws IOException {
		if (!OdsStatus.isDeviceConnected() || !connect(DevicesManager.HOST, DevicesManager.PORT)) {
			throw new IOException("The phone is not connected");
		}
	}

	public List<IdSyncKey> getItems() throws IOException {
		List<IdSyncKey> items = new ArrayList<IdSyncKey>();
		String list = new String(get(mSource, TYPE_LIST), StandardCharsets.UTF_8);
		for (String line : list.split("\n")) {
			String[] fields = line.split("\t");
			if (fields.length == 2) {
				items.add(new IdSyncKey(fields[0], fields[1]));
			}
		}
		return items;
	}

	public byte[] getItem(String id) throws IOException {
		return get(mSource + "/" + id, null);
	}

	public IdSyncKey putItem(String id, byte[] data) throws IOException {
		if (id == null) {
			id = UUID.randomUUID().toString();
		}
		if (!sendPut(mSource + "/" + id, null, new ByteArrayInputStream(data), null)) {
			throw new IOException("PUT " + id + " failed");
		}
		return new IdSyncKey(id, new String(get(mSource + "/" + id, TYPE_KEY),
				StandardCharsets.US_ASCII));
	}

	public void deleteItem(String id) throws IOException {
		if (!sendDelete(mSource + "/" + id, null)) {
			throw new IOException("Delete " + id + " failed");
		}
	}

	public void close() {
		disconnect();
	}

	private byte[] get(String name, String type) throws IOException {
		byte[] data = sendGet(name, type);
		if (data == null) {
			throw new IOException("GET " + name + " failed");
		}
		return data;
	}
}
