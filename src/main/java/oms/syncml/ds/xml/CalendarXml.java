package oms.syncml.ds.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The XML tools of the Calendar XML items (kxml2): element names such as Calendar:Subject are
 * plain names, without namespace processing.
 */
public class CalendarXml {

	/**
	 * A serializer that writes UTF-8 when setOutput gets no encoding, whatever the platform's
	 * charset, so that the bytes match the UTF-8 declaration.
	 */
	public static XmlSerializer createSerializer() {
		return new KXmlSerializer() {
			@Override
			public void setOutput(OutputStream os, String encoding) throws IOException {
				super.setOutput(os, encoding == null ? "UTF-8" : encoding);
			}
		};
	}

	public static XmlPullParser createParser() {
		return new KXmlParser();
	}

	/**
	 * Writes &lt;tag&gt;value&lt;/tag&gt;, or nothing for a null or empty value.
	 */
	public static void notPutEmptyValue(XmlSerializer serializer, String tag, String value)
			throws IOException {
		if (value == null || value.length() == 0) {
			return;
		}
		serializer.startTag(null, tag);
		serializer.text(value);
		serializer.endTag(null, tag);
	}

	public static void notPutEmptyValue(XmlSerializer serializer, String tag, Integer value)
			throws IOException {
		if (value != null) {
			notPutEmptyValue(serializer, tag, value.toString());
		}
	}

	/**
	 * Skips the element the parser sits on, children included, and leaves it on its end tag.
	 */
	public static void bypassTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		int depth = 1;
		while (depth > 0) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				depth++;
			} else if (eventType == XmlPullParser.END_TAG) {
				depth--;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				return;
			}
		}
	}

	/**
	 * Prints the XML bytes to the console log.
	 */
	public static void printXmlOutput(byte[] body) {
		System.out.println(new String(body, StandardCharsets.UTF_8));
	}
}
