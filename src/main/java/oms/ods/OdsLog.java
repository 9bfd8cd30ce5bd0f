package oms.ods;

import android.util.Log;

/**
 * The suite's log switch: messages at or above the level given to init are written.
 */
public class OdsLog {

	public static final int Debug = 0;
	public static final int Error = 1;

	private static int sLevel = Error;

	public static void init(int level) {
		sLevel = level;
	}

	public static void d(String tag, String msg) {
		if (sLevel <= Debug) {
			Log.d(tag, msg);
		}
	}
}
