package oms.ods.syncml;

import java.io.IOException;
import java.util.List;

/**
 * The other side of a sync for one source: the phone, or Outlook. It lists its items with their
 * sync keys and reads, writes and deletes one item's bytes (a vNote for notes, the Calendar XML
 * of EventXmlHelp for events). SyncEngine calls open first and close last.
 */
public interface ISyncPeer {

	/**
	 * The device code that names this peer in the MAP and the sync log: 1 the phone, 2 Outlook.
	 */
	int getDevice();

	void open() throws IOException;

	List<IdSyncKey> getItems() throws IOException;

	byte[] getItem(String id) throws IOException;

	/**
	 * Writes an item; a null id adds it. Returns the item's id and its new sync key.
	 */
	IdSyncKey putItem(String id, byte[] data) throws IOException;

	void deleteItem(String id) throws IOException;

	void close();
}
