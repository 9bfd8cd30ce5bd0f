/*
 * Plain holder that ContactsOperator fills from CONTACTS rows and ContactsSyncSource turns into
 * vCard bytes and back.
 */
package oms.ods.syncml.datastore.contacts;

/**
 * One contact: its id in the suite, its names and whether it is blocked.
 */
public class ContactStructure {

	/**
	 * Row id from the CONTACTS identity column; it stays 0 until set, and parseVCard never sets
	 * it.
	 */
	private int mId;
	private String mFirstName;
	private String mLastName;
	private String mDisplayName;
	/**
	 * Stored as 1 or 0 in the BLOCKED column and read back as true for any non-zero value.
	 */
	private boolean mBlocked;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public boolean getBlocked() {
		return mBlocked;
	}

	public void setBlocked(boolean blocked) {
		mBlocked = blocked;
	}
}
