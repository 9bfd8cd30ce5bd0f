package oms.android.vdata.note;

/**
 * One note: its id in the suite, its dates in milliseconds, its summary and its body.
 */
public class NoteStructure {

	private int mId;
	private Long mCreated;
	private Long mModified;
	private String mSummary;
	private String mBody;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public Long getCreated() {
		return mCreated;
	}

	public void setCreated(Long created) {
		mCreated = created;
	}

	public Long getModified() {
		return mModified;
	}

	public void setModified(Long modified) {
		mModified = modified;
	}

	public String getSummary() {
		return mSummary;
	}

	public void setSummary(String summary) {
		mSummary = summary;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		mBody = body;
	}
}
