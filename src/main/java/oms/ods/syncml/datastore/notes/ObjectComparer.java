/*
 * Compares two byte arrays element by element; two nulls count as equal, and one null against an
 * array as unequal.
 */
package oms.ods.syncml.datastore.notes;

import java.util.Arrays;

class ObjectComparer {

	boolean compareBytes(byte[] left, byte[] right) {
		return Arrays.equals(left, right);
	}
}
