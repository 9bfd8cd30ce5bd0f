package oms.ods.plugin.outlook.datastore.contacts;

import oms.mapi.BaseOutlookItemData;
import oms.mapi.OutlookContactItem;
import oms.ods.plugin.outlook.datastore.IOutlookDataComposer;
import oms.ods.syncml.datastore.contacts.ContactStructure;
import oms.ods.syncml.datastore.contacts.ContactsSyncSource;

/**
 * An Outlook contact as the vCard that contacts sync as. Outlook has no blocked flag, so a
 * contact from Outlook is not blocked.
 */
public class OutlookContactsComposer implements IOutlookDataComposer {

	public byte[] compose(BaseOutlookItemData obj) {
		if (obj == null) {
			return null;
		}
		OutlookContactItem item = (OutlookContactItem) obj;
		ContactStructure contact = new ContactStructure();
		contact.setFirstName(item.firstName);
		contact.setLastName(item.lastName);
		contact.setDisplayName(item.fullName);
		return ContactsSyncSource.composeVCard(contact);
	}

	public BaseOutlookItemData parse(byte[] data) {
		ContactStructure contact = ContactsSyncSource.parseVCard(data);
		if (contact == null) {
			return null;
		}
		OutlookContactItem item = new OutlookContactItem();
		item.firstName = contact.getFirstName();
		item.lastName = contact.getLastName();
		item.fullName = contact.getDisplayName();
		return item;
	}
}
