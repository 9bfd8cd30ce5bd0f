/*
 * compose writes BEGIN and VERSION, then SUMMARY and BODY through encode and the dates through
 * formatDate in UTC, then END, skipping each null field. parse reverses this: it joins soft line
 * breaks, splits on CRLF, decodes quoted-printable values and reads the dates back, ignoring
 * unknown properties. The helpers are static and keep no state between calls.
 */
package oms.ods.syncml.datastore.notes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import oms.android.vdata.note.NoteStructure;

/**
 * Turns a note into vNote 1.1 bytes and back. Summary and body are written as quoted-printable
 * UTF-8, so that line breaks and any character survive.
 */
public class VNotesOperator {

	private static final String CRLF = "\r\n";
	private static final String TEXT_PARAMS = ";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";

	public byte[] compose(NoteStructure note) {
		StringBuilder sb = new StringBuilder();
		sb.append("BEGIN:VNOTE").append(CRLF);
		sb.append("VERSION:1.1").append(CRLF);
		if (note.getSummary() != null) {
			sb.append("SUMMARY").append(TEXT_PARAMS).append(encode(note.getSummary())).append(CRLF);
		}
		if (note.getBody() != null) {
			sb.append("BODY").append(TEXT_PARAMS).append(encode(note.getBody())).append(CRLF);
		}
		if (note.getCreated() != null) {
			sb.append("DCREATED:").append(formatDate(note.getCreated())).append(CRLF);
		}
		if (note.getModified() != null) {
			sb.append("LAST-MODIFIED:").append(formatDate(note.getModified())).append(CRLF);
		}
		sb.append("END:VNOTE").append(CRLF);
		// encode leaves only printable ASCII and spaces, and the dates are ASCII, so US-ASCII
		// loses nothing.
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * A NoteStructure, or null when the bytes hold no vNote.
	 */
	public Object parse(byte[] data) {
		if (data == null) {
			return null;
		}
		// Decoding as UTF-8 changes nothing for escaped text, which is ASCII, and keeps raw UTF-8
		// in unescaped values readable.
		String text = new String(data, StandardCharsets.UTF_8);
		// Soft line breaks of quoted-printable join the folded lines again.
		text = text.replace("=" + CRLF, "");
		NoteStructure note = null;
		// Only CRLF separates lines here; a bare LF is not taken as a line break.
		for (String line : text.split(CRLF)) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String name = line.substring(0, colon);
			String value = line.substring(colon + 1);
			String property = name.split(";")[0].toUpperCase();
			// The encoding is searched for anywhere in the parameters, so
			// SUMMARY;ENCODING=QUOTED-PRINTABLE is decoded and a plain SUMMARY is taken as it
			// stands.
			boolean qp = name.toUpperCase().contains("QUOTED-PRINTABLE");
			// BEGIN:VNOTE starts a fresh note; properties before it are skipped, and a later BEGIN
			// discards what was read so far.
			if ("BEGIN".equals(property) && "VNOTE".equalsIgnoreCase(value)) {
				note = new NoteStructure();
			} else if (note == null) {
				continue;
			} else if ("SUMMARY".equals(property)) {
				note.setSummary(qp ? decode(value) : value);
			} else if ("BODY".equals(property)) {
				note.setBody(qp ? decode(value) : value);
			} else if ("DCREATED".equals(property)) {
				note.setCreated(parseDate(value));
			} else if ("LAST-MODIFIED".equals(property)) {
				note.setModified(parseDate(value));
			}
		}
		return note;
	}

	private static String encode(String text) {
		StringBuilder sb = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			// Printable ASCII other than '=' stays as it is. For example, "a=b é" becomes "a=3Db
			// =C3=A9": the space is kept and each UTF-8 byte of é is escaped.
			if (c >= 33 && c <= 126 && c != '=') {
				sb.append((char) c);
			} else if (c == ' ') {
				sb.append(' ');
			} else {
				sb.append('=').append(String.format("%02X", c));
			}
		}
		return sb.toString();
	}

	private static String decode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// An '=' in the last two places has no two digits after it and is written as it
			// stands; non-hex digits after '=' make parseInt throw NumberFormatException.
			if (c == '=' && i + 2 < text.length()) {
				out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.write(c);
			}
		}
		// Bytes are collected first, so a multi-byte character such as =C3=A9 is rebuilt whole.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static SimpleDateFormat utcFormat() {
		// A new formatter is made for each call because SimpleDateFormat must not be shared
		// between threads; 0 ms formats as 19700101T000000Z.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static String formatDate(long time) {
		return utcFormat().format(new Date(time));
	}

	/**
	 * A value that does not match the pattern gives null for that field instead of failing the
	 * whole parse.
	 */
	private static Long parseDate(String value) {
		try {
			return utcFormat().parse(value.trim()).getTime();
		} catch (ParseException e) {
			return null;
		}
	}
}
