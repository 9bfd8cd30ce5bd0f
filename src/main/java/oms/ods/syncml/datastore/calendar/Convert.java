package oms.ods.syncml.datastore.calendar;

/**
 * Flags in Calendar XML: "1" is true and "0" false.
 */
class Convert {

	/**
	 * "1" and "true" (any case) give true, any other text false, and null stays null.
	 */
	static Boolean stringToBoolean(String value) {
		if (value == null) {
			return null;
		}
		return "1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim());
	}

	/**
	 * Null stays null, so no element is written for an unset flag.
	 */
	static String BooleanTostring(Boolean value) {
		if (value == null) {
			return null;
		}
		return value ? "1" : "0";
	}
}
