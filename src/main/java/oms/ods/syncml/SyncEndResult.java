package oms.ods.syncml;

/**
 * What one source's sync run leaves behind: the id of its row in the sync log.
 */
public class SyncEndResult {

	public final int logId;

	public SyncEndResult(int logId) {
		this.logId = logId;
	}
}
