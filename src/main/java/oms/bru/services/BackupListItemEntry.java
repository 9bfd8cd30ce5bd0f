package oms.bru.services;

/**
 * One entry of a backup list item: a piece of data the phone hands over on its own.
 */
public class BackupListItemEntry {

	public String id;
	public String name;
	public String description;
}
