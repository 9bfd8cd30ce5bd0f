/*
 * Connects the contacts store to the sync engine. SyncSource gets the URI,
 * LanguageManager.CONTACTS, the connection, and the query and table that give each contact's sync
 * key. compose and parse only cast and forward to the static composeVCard and parseVCard, which
 * can be called without an instance. parseVCard drops the CHARSET parameter and always decodes as
 * UTF-8, which matches what composeVCard writes.
 */
package oms.ods.syncml.datastore.contacts;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import oms.ods.GlobalSettings;
import oms.ods.language.LanguageManager;
import oms.ods.syncml.SyncSource;
import oms.ods.syncml.datastore.IPimOperator;
import oms.util.StringUtil;

/**
 * Contacts as a sync source: a ContactsOperator of its own, items as vCard 2.1 in UTF-8 with
 * N:LAST;FIRST, FN:DISPLAY and X-BLOCKED:1 for a blocked contact.
 */
public class ContactsSyncSource extends SyncSource {

	public static final String URI = "./contact";

	private static final String CRLF = "\r\n";

	/**
	 * Observers registered on ContactsOperator.instance() are not registered on this separate
	 * object.
	 */
	private final ContactsOperator mOperator = new ContactsOperator();

	public ContactsSyncSource(Connection conn) {
		// The query yields ID and SYNC_KEY pairs from CONTACTS_SYNC_KEY, the table that the
		// CONTACTS triggers keep.
		super(URI, LanguageManager.CONTACTS, conn, "SELECT ID,SYNC_KEY FROM CONTACTS_SYNC_KEY",
				"CONTACTS_SYNC_KEY");
	}

	public IPimOperator getOperator() {
		return mOperator;
	}

	public byte[] compose(Object item) {
		return composeVCard((ContactStructure) item);
	}

	public Object parse(byte[] data) {
		return parseVCard(data);
	}

	public static byte[] composeVCard(ContactStructure contact) {
		StringBuilder sb = new StringBuilder();
		sb.append("BEGIN:VCARD").append(CRLF);
		sb.append("VERSION:2.1").append(CRLF);
		// N is always written, and a null name becomes an empty field, so a contact with no names
		// gives "N;CHARSET=UTF-8:;".
		sb.append("N;CHARSET=UTF-8:").append(text(contact.getLastName())).append(';')
				.append(text(contact.getFirstName())).append(CRLF);
		// FN is left out when the display name is null; parseVCard then composes one from N.
		if (contact.getDisplayName() != null) {
			sb.append("FN;CHARSET=UTF-8:").append(contact.getDisplayName()).append(CRLF);
		}
		if (contact.getBlocked()) {
			sb.append("X-BLOCKED:1").append(CRLF);
		}
		sb.append("END:VCARD").append(CRLF);
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A ContactStructure, or null when the bytes hold no vCard. Without FN the display name is
	 * composed from the names in the order the contact editor uses.
	 */
	public static ContactStructure parseVCard(byte[] data) {
		if (data == null) {
			return null;
		}
		ContactStructure contact = null;
		// Accepts CRLF or bare LF line ends; lines without a colon are skipped.
		for (String line : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			// Parameters after the first ';' are dropped and the name is uppercased, so
			// "fn;CHARSET=UTF-8" reads as FN.
			String property = line.substring(0, colon).split(";")[0].toUpperCase();
			String value = line.substring(colon + 1);
			if ("BEGIN".equals(property) && "VCARD".equalsIgnoreCase(value.trim())) {
				// Each BEGIN:VCARD starts a fresh contact, so when the bytes hold several cards
				// only the last one is returned; lines before the first BEGIN are ignored.
				contact = new ContactStructure();
			} else if (contact == null) {
				continue;
			} else if ("N".equals(property)) {
				// Limit -1 keeps empty fields: "Lee;" gives {"Lee",""} and a null first name, and
				// "Lee" alone gives one field and a null first name as well.
				String[] names = value.split(";", -1);
				contact.setLastName(name(names[0]));
				contact.setFirstName(names.length > 1 ? name(names[1]) : null);
			} else if ("FN".equals(property)) {
				contact.setDisplayName(name(value));
			} else if ("X-BLOCKED".equals(property)) {
				// Only a trimmed value of exactly "1" blocks the contact; any other value, or no
				// X-BLOCKED line, leaves it unblocked.
				contact.setBlocked("1".equals(value.trim()));
			}
		}
		if (contact != null && contact.getDisplayName() == null) {
			String first = contact.getFirstName();
			String last = contact.getLastName();
			// When one name is missing or empty, the other is used: last "Lee" with a null first
			// gives "Lee". When both are empty the first name is taken, which may be null or
			// empty.
			if (StringUtil.isNullOrEmpty(first) || StringUtil.isNullOrEmpty(last)) {
				contact.setDisplayName(StringUtil.isNullOrEmpty(last) ? first : last);
			} else {
				boolean lastFirst = GlobalSettings.getNameOrder()
						== GlobalSettings.NAME_ORDER_LAST_NAME_FIRST;
				// With both names present, first "Ann" and last "Lee" give "Lee Ann" under
				// NAME_ORDER_LAST_NAME_FIRST and "Ann Lee" otherwise.
				contact.setDisplayName(lastFirst ? last + " " + first : first + " " + last);
			}
		}
		return contact;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	private static String name(String value) {
		// Turns an empty field into null, so an empty name written by text() reads back as null.
		return value.length() == 0 ? null : value;
	}
}
