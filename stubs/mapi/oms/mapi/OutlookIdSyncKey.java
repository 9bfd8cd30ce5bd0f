// Part of the stand-in for Outlook's MAPI layer (stubs/mapi, see README): items kept as files.
package oms.mapi;

/**
 * Outlook's side of one item: its entry id and its sync key, which changes whenever the item
 * does.
 */
public class OutlookIdSyncKey {

	public final String id;
	public final long key;

	public OutlookIdSyncKey(String id, long key) {
		this.id = id;
		this.key = key;
	}
}
