/*
 * Treats a string as empty when it is null or has no characters.
 */
package oms.util;

public class StringUtil {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
