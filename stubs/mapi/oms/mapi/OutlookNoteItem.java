// Part of the stand-in for Outlook's MAPI layer (stubs/mapi, see README): items kept as files.
package oms.mapi;

/**
 * An Outlook note: its subject and its whole text; lastModificationTime tells when it last
 * changed.
 */
public class OutlookNoteItem extends BaseOutlookItemData {

	public String subject;

	public String body;
}
