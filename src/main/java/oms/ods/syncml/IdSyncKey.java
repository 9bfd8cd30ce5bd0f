package oms.ods.syncml;

/**
 * The peer's side of one item: its id and its sync key, which changes whenever the item does.
 */
public class IdSyncKey implements Comparable<IdSyncKey> {

	public final String id;
	public final String syncKey;

	public IdSyncKey(String id, String syncKey) {
		this.id = id;
		this.syncKey = syncKey;
	}

	public int compareTo(IdSyncKey other) {
		return id.compareTo(other.id);
	}
}
