package oms.ods.protocol;

/**
 * Text helpers of the data stores: empty checks, comparison and the length limits of the
 * database columns.
 */
public class TextUtils {

	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Null and the empty string count as equal.
	 */
	public static boolean equals(String a, String b) {
		if (isEmpty(a)) {
			return isEmpty(b);
		}
		return a.equals(b);
	}

	/**
	 * Compares both texts as they would be stored in a column of limit characters.
	 */
	public static boolean equalsWithLimit(String a, String b, int limit) {
		return equals(getLimitedBody(a, limit), getLimitedBody(b, limit));
	}

	/**
	 * The text cut to limit characters; null gives the empty string.
	 */
	public static String getLimitedBody(String text, int limit) {
		if (text == null) {
			return "";
		}
		return text.length() > limit ? text.substring(0, limit) : text;
	}
}
