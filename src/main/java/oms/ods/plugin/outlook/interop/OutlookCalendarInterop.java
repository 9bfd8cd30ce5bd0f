package oms.ods.plugin.outlook.interop;

import oms.mapi.BaseOutlookItemData;
import oms.mapi.OutlookAppointmentItem;
import oms.ods.plugin.outlook.datastore.calendar.OutlookCalendarComposer;

/**
 * Outlook's calendar folder, its appointments as the Calendar XML of events.
 */
public class OutlookCalendarInterop extends OutlookSyncPeer {

	public static final int FOLDER_ID = 9;

	public OutlookCalendarInterop() {
		super(FOLDER_ID, new OutlookCalendarComposer());
	}

	protected BaseOutlookItemData newItem() {
		return new OutlookAppointmentItem();
	}
}
