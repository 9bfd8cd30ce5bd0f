package oms.ods.res;

import oms.ods.syncml.StorePath;

/**
 * Names of the suite's stored settings.
 */
public class OdsPropertyConsts {

	/**
	 * The preferences file in the user data folder; StorePath.setUserDataPath keeps it there.
	 */
	public static String OdsPropertiesName = StorePath.getUserDataPath() + "ods.properties";
}
