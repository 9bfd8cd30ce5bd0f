package oms.ods.ui;

import java.util.List;

import oms.ods.syncml.SyncEndResult;

/**
 * Hears once that a sync has ended: abort when the user cancelled, the device chosen in
 * SyncDeviceSelectDialog, and one result per source that ran. It may be called off the UI thread.
 */
public interface ISyncOperatorListener {

	void syncEnd(boolean abort, int selectedType, List<SyncEndResult> results);
}
