package oms.bru.services;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's backup list: the items the phone can back up, each with its entries.
 */
public class BackupList {

	public List<BackupListItem> listItem = new ArrayList<BackupListItem>();
}
