package oms.ods.plugin.outlook.datastore;

import oms.mapi.BaseOutlookItemData;

/**
 * Turns an Outlook item into the bytes it syncs as (a vNote, the Calendar XML of an event) and
 * back.
 */
public interface IOutlookDataComposer {

	/**
	 * The item's bytes, or null for no item.
	 */
	byte[] compose(BaseOutlookItemData obj);

	/**
	 * The item in the bytes, or null when they hold none.
	 */
	BaseOutlookItemData parse(byte[] data);
}
