package oms.ods.syncml.datastore.calendar;

/**
 * Maps the event's transparency (0 busy, 1 free) to Calendar:BusyStatus (0 free, 1 tentative,
 * 2 busy, 3 out of office) and back.
 */
class BusyStatusType {

	/**
	 * 1 gives "0" (free), any other value "2" (busy); null gives null, so nothing is sent.
	 */
	static String toServer(Integer transparency) {
		if (transparency == null) {
			return null;
		}
		return transparency == 1 ? "0" : "2";
	}

	/**
	 * "0" (free) gives 1, any other status 0; null stays null.
	 */
	static Integer toPhone(String busyStatus) {
		if (busyStatus == null) {
			return null;
		}
		return "0".equals(busyStatus.trim()) ? 1 : 0;
	}
}
