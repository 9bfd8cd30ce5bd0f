// Part of the stand-in for Outlook's MAPI layer (stubs/mapi, see README): items kept as files.
package oms.mapi;

/**
 * One Outlook item as the MAPI stand-in hands it over; each item type adds its fields.
 */
public class BaseOutlookItemData {

	/**
	 * When the item last changed, in milliseconds; Outlook keeps it, writes leave it alone.
	 */
	public long lastModificationTime;
}
