package oms.ods.backup;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oms.bru.services.BackupList;
import oms.bru.services.BackupListItem;
import oms.bru.services.BackupListItemEntry;
import oms.ods.obex.client.BaseObexClientImp;
import oms.ods.ui.DevicesManager;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The phone's backup client. Over its own OBEX target it GETs the backup list (backuplist.xml,
 * type x-bru/list: an XML document of items and their entries) and each entry's data (type
 * x-bru/entry, named "item id/entry id"). getLastError() gives the phone's last failing OBEX
 * response code: 211 (0xD3, service unavailable) while the backup service is busy, 0 when the
 * phone did not answer at all.
 */
public class ObexClientBackup extends BaseObexClientImp {

	private static final String TAG = "ObexClientBackup";

	private static final byte[] TARGET = "7d6aeb35-7561-40b6-98ac-53b8183add14"
			.getBytes();

	private static final String LIST_NAME = "backuplist.xml";

	private static final String TYPE_LIST = "x-bru/list";

	private static final String TYPE_ENTRY = "x-bru/entry";

	private Shell mShell;

	private int mLastError;

	public ObexClientBackup(Shell shell) {
		super(TARGET, null);
		mShell = shell;
	}

	/**
	 * Opens the backup wizard and returns when it is closed.
	 */
	public void DoBackup() {
		BackupWizard wizard = new BackupWizard();
		wizard.Backuper = this;
		WizardDialog dlg = new WizardDialog(mShell, wizard);
		dlg.addPageChangedListener(wizard);
		dlg.create();
		dlg.open();
	}

	public int getLastError() {
		return mLastError;
	}

	/**
	 * Asks the phone for its backup list; null when the phone did not give it.
	 */
	public BackupList getBackupList() {
		mLastError = 0;
		if (!connect(DevicesManager.HOST, DevicesManager.PORT)) {
			return null;
		}
		try {
			byte[] body = get(LIST_NAME, TYPE_LIST);
			return (body == null) ? null : parseList(body);
		} catch (XmlPullParserException e) {
			Log.e(TAG, e);
		} catch (IOException e) {
			Log.e(TAG, e);
		} finally {
			disconnect();
		}
		return null;
	}

	/**
	 * Saves the data of every entry in list into the zip file, one zip entry named
	 * "item id/entry id" each. Reports each saved entry to listener; false when the phone failed
	 * or the thread was interrupted.
	 */
	public boolean DoBackup(BackupList list, File file, WorkListener listener) {
		mLastError = 0;
		int total = 0;
		for (BackupListItem item : list.listItem) {
			total += item.listItemEntry.size();
		}
		if (!connect(DevicesManager.HOST, DevicesManager.PORT)) {
			return false;
		}
		ZipOutputStream zip = null;
		try {
			zip = new ZipOutputStream(new FileOutputStream(file));
			int done = 0;
			for (BackupListItem item : list.listItem) {
				for (BackupListItemEntry entry : item.listItemEntry) {
					String name = item.id + "/" + entry.id;
					byte[] data = get(name, TYPE_ENTRY);
					if (data == null || Thread.interrupted()) {
						return false;
					}
					zip.putNextEntry(new ZipEntry(name));
					zip.write(data);
					zip.closeEntry();
					listener.onWork(++done, total, data.length);
				}
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, e);
			return false;
		} finally {
			disconnect();
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					Log.d(TAG, e);
				}
			}
		}
	}

	/**
	 * GETs the named object; on failure keeps the phone's answer as the last error.
	 */
	private byte[] get(String name, String type) {
		byte[] body = sendGet(name, type);
		if (body == null) {
			mLastError = getResponseCode();
		}
		return body;
	}

	private BackupList parseList(byte[] body) throws XmlPullParserException, IOException {
		XmlPullParser parser = new KXmlParser();
		parser.setInput(new ByteArrayInputStream(body), "UTF-8");
		BackupList list = new BackupList();
		BackupListItem item = null;
		for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type != XmlPullParser.START_TAG) {
				continue;
			}
			if ("item".equals(parser.getName())) {
				item = new BackupListItem();
				item.id = parser.getAttributeValue(null, "id");
				item.name = parser.getAttributeValue(null, "name");
				item.description = parser.getAttributeValue(null, "description");
				list.listItem.add(item);
			} else if ("entry".equals(parser.getName()) && item != null) {
				BackupListItemEntry entry = new BackupListItemEntry();
				entry.id = parser.getAttributeValue(null, "id");
				entry.name = parser.getAttributeValue(null, "name");
				entry.description = parser.getAttributeValue(null, "description");
				item.listItemEntry.add(entry);
			}
		}
		return list;
	}
}
