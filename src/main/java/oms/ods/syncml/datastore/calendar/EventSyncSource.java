package oms.ods.syncml.datastore.calendar;

import java.sql.Connection;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.ods.language.LanguageManager;
import oms.ods.syncml.SyncSource;
import oms.ods.syncml.datastore.IPimOperator;

/**
 * Events as a sync source: EventOperator on the given connection, items as Calendar XML. Changed
 * occurrences travel inside their repeating event, so only events that are no exception sync.
 */
public class EventSyncSource extends SyncSource {

	public static final String URI = "./event";

	/**
	 * The serializer state that writes every field.
	 */
	private static final int ADD = 1;

	private final EventOperator mOperator;

	public EventSyncSource(Connection conn) {
		super(URI, LanguageManager.CALENDAR, conn,
				"SELECT K.ID,K.SYNC_KEY FROM EVENTS_SYNC_KEY K, EVENTS E"
						+ " WHERE K.ID=E.ID AND E.originalEvent=0", "EVENTS_SYNC_KEY");
		mOperator = new EventOperator(conn);
	}

	public IPimOperator getOperator() {
		return mOperator;
	}

	public byte[] compose(Object item) {
		return new EventXmlHelp((EventStruct) item).serializer(ADD);
	}

	public Object parse(byte[] data) {
		EventXmlHelp help = new EventXmlHelp();
		try {
			help.parse(data);
		} catch (Exception e) {
			return null;
		}
		return help.getEventStruct();
	}
}
