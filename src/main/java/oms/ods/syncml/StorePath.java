package oms.ods.syncml;

import java.io.File;

import oms.ods.GlobalSettings;
import oms.ods.res.OdsPropertyConsts;

/**
 * Where the suite keeps the user's data: the database, the preferences file, downloads and
 * backups.
 */
public class StorePath {

	private static final String DATA_PATH_PREFIX = "data_path=";

	private static String sUserDataPath;

	/**
	 * Takes the whole "data_path=DIR" argument, or null for the default folder under the user's
	 * home.
	 */
	public static void setUserDataPath(String dataPathArg) {
		String path;
		if (dataPathArg != null && dataPathArg.startsWith(DATA_PATH_PREFIX)) {
			path = dataPathArg.substring(DATA_PATH_PREFIX.length());
		} else {
			path = System.getProperty("user.home") + File.separator
					+ GlobalSettings.getStorePath();
		}
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		new File(path).mkdirs();
		sUserDataPath = path;
		OdsPropertyConsts.OdsPropertiesName = path + "ods.properties";
	}

	public static String getUserDataPath() {
		if (sUserDataPath == null) {
			setUserDataPath(null);
		}
		return sUserDataPath;
	}

	public static String getDatabasePath() {
		return getUserDataPath() + "db";
	}

	public static String getUpgradeFilePath() {
		String path = getUserDataPath() + "Upgrade" + File.separator;
		new File(path).mkdirs();
		return path;
	}

	public static String getBackupPath() {
		String path = getUserDataPath() + "Backup" + File.separator;
		new File(path).mkdirs();
		return path;
	}
}
