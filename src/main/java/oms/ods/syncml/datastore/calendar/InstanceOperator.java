package oms.ods.syncml.datastore.calendar;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.android.vdata.calendar.CalendarStruct.InstanceStruct;
import oms.ods.syncml.db.DatabaseOperator;

/**
 * Reads the Instances table that EventOperatorHelper writes.
 */
public class InstanceOperator {

	/**
	 * Null when no instance has this id or the query fails.
	 */
	public InstanceStruct loadInstanceById(int id) {
		try {
			PreparedStatement stat = DatabaseOperator.instance().getConn().prepareStatement(
					"SELECT event_id,beginTime,endTime FROM Instances WHERE ID=?");
			stat.setInt(1, id);
			ResultSet result = stat.executeQuery();
			InstanceStruct instance = null;
			if (result.next()) {
				instance = new InstanceStruct(result.getLong(1), result.getLong(2),
						result.getLong(3));
			}
			result.close();
			stat.close();
			return instance;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void deleteInstanceByEventId(int eventId) throws SQLException {
		PreparedStatement stat = DatabaseOperator.instance().getConn().prepareStatement(
				"DELETE FROM Instances WHERE event_id=?");
		stat.setInt(1, eventId);
		stat.executeUpdate();
		stat.close();
	}

	/**
	 * One event for each occurrence that overlaps the range from begin up to end (end not
	 * included; an occurrence that lasts no time counts when it starts in the range), in order of
	 * start. Each is a copy of its stored event with the occurrence's start and end, the event's
	 * id and the instance id. Empty when the query fails.
	 */
	public List<EventStruct> loadEventsInRange(long begin, long end) {
		List<EventStruct> events = new ArrayList<EventStruct>();
		try {
			EventOperatorHelper.instance().expandTo(end);
			Connection conn = DatabaseOperator.instance().getConn();
			PreparedStatement stat = conn.prepareStatement("SELECT ID,event_id,beginTime,endTime "
					+ "FROM Instances WHERE beginTime<? AND (endTime>? OR beginTime>=?) "
					+ "ORDER BY beginTime");
			stat.setLong(1, end);
			stat.setLong(2, begin);
			stat.setLong(3, begin);
			ResultSet result = stat.executeQuery();
			EventOperator operator = new EventOperator(conn);
			Map<Integer, EventStruct> loaded = new HashMap<Integer, EventStruct>();
			while (result.next()) {
				int eventId = result.getInt(2);
				if (!loaded.containsKey(eventId)) {
					loaded.put(eventId, (EventStruct) operator.load(eventId));
				}
				EventStruct event = new EventStruct();
				event.setDtStart(result.getLong(3));
				event.setDtEnd(result.getLong(4));
				EventOperator.copyEvent(loaded.get(eventId), event);
				event.setEventId(eventId);
				event.setInstanceId(result.getInt(1));
				events.add(event);
			}
			result.close();
			stat.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return events;
	}
}
