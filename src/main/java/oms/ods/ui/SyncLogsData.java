package oms.ods.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * What SyncLogDialog shows: whether the sync was cancelled, and one item per synced source.
 */
public class SyncLogsData {

	public boolean abort;

	public List<Item> items = new ArrayList<Item>();

	/**
	 * Adds the log logId under the name of its source.
	 */
	public void add(String name, int logId, int selectedType) {
		Item item = new Item();
		item.name = name;
		item.logId = logId;
		item.selectedType = selectedType;
		items.add(item);
	}

	public static class Item {
		public String name;
		/** The id of the source's row in the sync log. */
		public int logId;
		/** The device chosen for the sync: 1 phone, 2 Outlook, 4 phone with Outlook. */
		public int selectedType;
	}
}
