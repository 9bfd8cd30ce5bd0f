package android.util;

/**
 * The suite's desktop logging shim: the Android-style calls the code makes, written to the
 * console.
 */
public class Log {

	public static void d(String tag, String msg) {
		System.out.println(tag + ": " + msg);
	}

	public static void d(String tag, Throwable e) {
		System.out.println(tag + ": " + e);
	}

	public static void e(String tag, String msg) {
		System.err.println(tag + ": " + msg);
	}

	public static void e(String tag, Throwable e) {
		System.err.println(tag + ": " + e);
	}
}
