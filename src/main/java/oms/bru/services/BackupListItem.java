package oms.bru.services;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of the phone's backup list (for example its contacts), with the entries it holds.
 */
public class BackupListItem {

	public String id;
	public String name;
	public String description;
	public List<BackupListItemEntry> listItemEntry = new ArrayList<BackupListItemEntry>();
}
