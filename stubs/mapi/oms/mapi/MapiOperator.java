// Part of the stand-in for Outlook's MAPI layer (stubs/mapi, see README): items kept as files.
package oms.mapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for Outlook's MAPI layer. Outlook's store is the folder that the system property
 * ods.outlook.dir names (created when missing); without it the layer does not open and Outlook
 * counts as not installed. Each Outlook folder is the subfolder named by its folder id (9
 * calendar, 10 contacts, 12 notes), each item one file in it, named by the item's entry id. An
 * item's sync key is its file's modification time in milliseconds: whatever writes an item moves
 * that time forward by at least one, so the key changes with each change.
 * An item file is a properties file in UTF-8 holding the item type's public fields by name
 * (OutlookNoteItem: subject, body; OutlookContactItem: firstName, lastName, fullName;
 * OutlookAppointmentItem: subject, body, location, start and end in milliseconds, allDayEvent,
 * reminderSet, reminderMinutesBeforeStart, and for a repeating one recurrencePattern.recurrenceType and the pattern's other fields), so that a tester can
 * write one by hand. An item's lastModificationTime is its file's modification time.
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

	/**
	 * Fills item with the fields of the open folder's item id; false when there is no such item.
	 */
	public boolean getItem(String id, BaseOutlookItemData item) throws IOException {
		File file = mFolder != null ? new File(mFolder, id) : null;
		if (file == null || !file.isFile()) {
			return false;
		}
		Properties fields = new Properties();
		Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
		try {
			fields.load(reader);
		} finally {
			reader.close();
		}
		try {
			read(fields, "", item);
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
		item.lastModificationTime = file.lastModified();
		return true;
	}

	/**
	 * Writes item as the open folder's item id, or as a new item when id is null; returns its id.
	 */
	public String saveItem(String id, BaseOutlookItemData item) throws IOException {
		if (mFolder == null) {
			throw new IOException("No folder is open");
		}
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		}
		File file = new File(mFolder, id);
		long previous = file.lastModified();
		Properties fields = new Properties();
		try {
			write(fields, "", item);
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		}
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
		try {
			fields.store(writer, null);
		} finally {
			writer.close();
		}
		file.setLastModified(Math.max(System.currentTimeMillis(), previous + 1));
		return id;
	}

	public boolean deleteItem(String id) {
		return mFolder != null && new File(mFolder, id).delete();
	}

	/**
	 * A field whose type is another class of this package is kept as its own fields, named
	 * after it with a dot.
	 */
	private static void write(Properties fields, String prefix, Object item)
			throws IllegalAccessException {
		for (Field field : item.getClass().getFields()) {
			Object value = field.get(item);
			if (value == null || field.getDeclaringClass() == BaseOutlookItemData.class) {
				continue;
			}
			if (field.getType().getPackage() == MapiOperator.class.getPackage()) {
				write(fields, prefix + field.getName() + ".", value);
			} else {
				fields.setProperty(prefix + field.getName(), value.toString());
			}
		}
	}

	private static void read(Properties fields, String prefix, Object item)
			throws ReflectiveOperationException {
		for (Field field : item.getClass().getFields()) {
			String name = prefix + field.getName();
			Class<?> type = field.getType();
			String value = fields.getProperty(name);
			if (type.getPackage() == MapiOperator.class.getPackage()) {
				for (String key : fields.stringPropertyNames()) {
					if (key.startsWith(name + ".")) {
						Object part = type.getConstructor().newInstance();
						read(fields, name + ".", part);
						field.set(item, part);
						break;
					}
				}
			} else if (value == null) {
				continue;
			} else if (type == String.class) {
				field.set(item, value);
			} else if (type == boolean.class) {
				field.setBoolean(item, Boolean.parseBoolean(value.trim()));
			} else if (type == int.class) {
				field.setInt(item, Integer.parseInt(value.trim()));
			} else if (type == long.class) {
				field.setLong(item, Long.parseLong(value.trim()));
			}
		}
	}
}
