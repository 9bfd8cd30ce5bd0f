/*
 * A single callback, changed(), that takes no arguments and returns nothing.
 */
package oms.ods.syncml.datastore;

public interface IDataChangeObserver {

	void changed();
}
