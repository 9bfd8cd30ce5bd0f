// Part of the stand-in for Outlook's MAPI layer (stubs/mapi, see README): items kept as files.
package oms.mapi;

/**
 * An Outlook contact: its first and last name and the name it is filed under.
 */
public class OutlookContactItem extends BaseOutlookItemData {

	public String firstName;

	public String lastName;

	public String fullName;
}
