package oms.mapi;

import java.io.File;

/**
 * Stand-in for Outlook's MAPI layer. Outlook's store is the folder that the system property
 * ods.outlook.dir names (created when missing); without it the layer does not open and Outlook
 * counts as not installed. Each Outlook folder is the subfolder named by its folder id (9
 * calendar, 12 notes), each item one file in it, named by the item's entry id. An item's sync
 * key is its file's modification time in milliseconds: whatever writes an item moves that time
 * forward by at least one, so the key changes with each change.
 */
public class MapiOperator {

	public static final String DIR_PROPERTY = "ods.outlook.dir";

	public static final String CODEPAGE_PROPERTY = "ods.outlook.codepage";

	private File mStore;

	private File mFolder;

	/**
	 * Outlook's ANSI code page, 1252 unless the system property ods.outlook.codepage says
	 * otherwise.
	 */
	public static int getLang() {
		return Integer.getInteger(CODEPAGE_PROPERTY, 1252);
	}

	/**
	 * Opens the store; false when no usable folder is named.
	 */
	public boolean init() {
		String dir = System.getProperty(DIR_PROPERTY);
		if (dir == null || dir.length() == 0) {
			return false;
		}
		File store = new File(dir);
		store.mkdirs();
		if (!store.isDirectory()) {
			return false;
		}
		mStore = store;
		return true;
	}

	/**
	 * The stand-in's store needs no profile or session.
	 */
	public void logon() {
	}

	public void logoff() {
	}

	public void openFolder(int id) {
		if (mStore != null) {
			mFolder = new File(mStore, Integer.toString(id));
			mFolder.mkdirs();
		}
	}

	public void closeFolder() {
		mFolder = null;
	}

	public void release() {
		mFolder = null;
		mStore = null;
	}

	/**
	 * The open folder's items, or null when no folder is open.
	 */
	public OutlookIdSyncKey[] getItems() {
		File[] files = mFolder != null ? mFolder.listFiles() : null;
		if (files == null) {
			return null;
		}
		OutlookIdSyncKey[] items = new OutlookIdSyncKey[files.length];
		for (int i = 0; i < files.length; i++) {
			items[i] = new OutlookIdSyncKey(files[i].getName(), files[i].lastModified());
		}
		return items;
	}

	public void deleteAll() {
		File[] files = mFolder != null ? mFolder.listFiles() : null;
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * The item's sync key, 0 when it does not exist.
	 */
	public long getSyncKey(String id) {
		return mFolder != null ? new File(mFolder, id).lastModified() : 0;
	}
}
