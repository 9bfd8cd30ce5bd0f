package oms.ods.pub;

import java.nio.charset.Charset;

/**
 * Lengths of text in a charset, and cutting text to such a length without splitting a
 * character. A null charset counts characters.
 */
public class WordsUtil {

	public static int getEncodingLength(String text, String charset) {
		if (text == null) {
			return 0;
		}
		if (charset == null) {
			return text.length();
		}
		return text.getBytes(Charset.forName(charset)).length;
	}

	public static String subByChar(String text, String charset, int limit) {
		if (text == null) {
			return null;
		}
		int end = 0;
		int length = 0;
		while (end < text.length()) {
			int next = text.offsetByCodePoints(end, 1);
			length += getEncodingLength(text.substring(end, next), charset);
			if (length > limit) {
				break;
			}
			end = next;
		}
		return text.substring(0, end);
	}
}
