package oms.mapi;

/**
 * An Outlook note: its subject, its whole text and when it last changed, in milliseconds.
 */
public class OutlookNoteItem extends BaseOutlookItemData {

	public String subject;

	public String body;

	public long lastModificationTime;
}
