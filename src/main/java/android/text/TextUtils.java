package android.text;

/**
 * The Android-style text helper the calendar code calls.
 */
public class TextUtils {

	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}
}
