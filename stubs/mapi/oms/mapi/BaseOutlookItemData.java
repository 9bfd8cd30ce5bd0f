package oms.mapi;

/**
 * One Outlook item as the MAPI stand-in hands it over; each item type adds its fields.
 */
public class BaseOutlookItemData {
}
