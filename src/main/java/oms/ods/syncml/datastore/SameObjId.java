/*
 * Wraps the final int id that IPimOperator.getSameObjId returns for a matching item.
 */
package oms.ods.syncml.datastore;

public class SameObjId {

	public final int id;

	public SameObjId(int id) {
		this.id = id;
	}
}
