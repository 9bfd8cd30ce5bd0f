package oms.ods.syncml.datastore.calendar;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.android.vdata.calendar.Dur;
import oms.android.vdata.calendar.EventRecurrence;
import oms.ods.syncml.db.DatabaseOperator;
import oms.ods.ui.calendar.CalendarUtils;

/**
 * Keeps the Instances table: one row for each occurrence of each stored event. Repeating events
 * are expanded up to the maxInstance of Calendar_MetaData, and at least a year past today.
 */
public class EventOperatorHelper {

	private static final long YEAR_MILLIS = 366 * CalendarUtils.DAY_MILLS;
	/** Status of a deleted occurrence. */
	private static final int STATUS_DELETED = 2;

	private static EventOperatorHelper mInstance;

	public static EventOperatorHelper instance() {
		if (mInstance == null) {
			mInstance = new EventOperatorHelper();
		}
		return mInstance;
	}

	/**
	 * Writes the occurrences of the event stored under id, in place of those it had unless isNew.
	 * A repeating event leaves out the occurrences its exceptions replace; an exception takes its
	 * occurrence out of its series; a deleted (status 2) event has none.
	 */
	public void updateInstance(EventStruct event, long id, boolean isNew) throws SQLException {
		Connection conn = DatabaseOperator.instance().getConn();
		if (!isNew) {
			new InstanceOperator().deleteInstanceByEventId((int) id);
		}
		Long replaced = event.getExceptionStartTime();
		if (event.getOriginalEventId() != 0 && replaced != null) {
			PreparedStatement stat = conn.prepareStatement("DELETE FROM Instances WHERE "
					+ "event_id=? AND beginTime>? AND beginTime<?");
			stat.setLong(1, event.getOriginalEventId());
			stat.setLong(2, replaced - CalendarUtils.MINUTE_MILLIS);
			stat.setLong(3, replaced + CalendarUtils.MINUTE_MILLIS);
			stat.executeUpdate();
			stat.close();
		}
		Integer status = event.getStatus();
		if (event.getDtStart() == null || (status != null && status == STATUS_DELETED)) {
			return;
		}
		long start = event.getDtStart();
		long length = 0;
		if (event.getDtEnd() != null) {
			length = event.getDtEnd() - start;
		} else if (event.getDuration() != null) {
			length = new Dur(event.getDuration()).getTime(new Date(start)).getTime() - start;
		}
		TreeSet<Long> times = new TreeSet<Long>();
		EventRecurrence[] rules = event.getRrules();
		if (rules == null || rules.length == 0) {
			times.add(start);
		} else {
			long limit = getMaxInstance(conn);
			TimeZone zone = event.getTimezone() != null ? TimeZone.getTimeZone(event
					.getTimezone()) : TimeZone.getDefault();
			for (EventRecurrence rule : rules) {
				IRecurIterator iterator = RecurIteratorFactory.getIterator(start, rule, start, zone);
				for (long time = iterator.getNext(); time >= 0 && time <= limit; time = iterator
						.getNext()) {
					times.add(time);
				}
			}
			removeReplaced(times, event.getExceptions());
		}
		PreparedStatement stat = conn.prepareStatement("INSERT INTO Instances "
				+ "(event_id,beginTime,endTime) VALUES (?,?,?)");
		for (long time : times) {
			stat.setLong(1, id);
			stat.setLong(2, time);
			stat.setLong(3, time + length);
			stat.addBatch();
		}
		stat.executeBatch();
		stat.close();
	}

	/**
	 * Takes out the occurrences within a minute of an exception's original time (its start when
	 * that is unset).
	 */
	private void removeReplaced(TreeSet<Long> times, List<EventStruct> exceptions) {
		if (exceptions == null) {
			return;
		}
		for (EventStruct ex : exceptions) {
			Long replaced = ex.getExceptionStartTime();
			if (replaced == null || replaced == 0) {
				replaced = ex.getDtStart();
			}
			if (replaced != null) {
				times.subSet(replaced - CalendarUtils.MINUTE_MILLIS + 1,
						replaced + CalendarUtils.MINUTE_MILLIS).clear();
			}
		}
	}

	private long getMaxInstance(Connection conn) throws SQLException {
		long max = System.currentTimeMillis() + YEAR_MILLIS;
		Statement stat = conn.createStatement();
		ResultSet result = stat.executeQuery("SELECT MAX(maxInstance) FROM Calendar_MetaData");
		if (result.next()) {
			max = Math.max(max, result.getLong(1));
		}
		result.close();
		stat.close();
		return max;
	}

	/**
	 * Makes sure the occurrences of repeating events are stored up to end: past the stored limit,
	 * the limit moves a year beyond end and every repeating event is expanded again.
	 */
	void expandTo(long end) throws SQLException {
		Connection conn = DatabaseOperator.instance().getConn();
		if (end <= getMaxInstance(conn)) {
			return;
		}
		PreparedStatement stat = conn.prepareStatement("UPDATE Calendar_MetaData SET maxInstance=?");
		stat.setLong(1, end + YEAR_MILLIS);
		if (stat.executeUpdate() == 0) {
			stat.close();
			stat = conn.prepareStatement("INSERT INTO Calendar_MetaData (maxInstance) VALUES (?)");
			stat.setLong(1, end + YEAR_MILLIS);
			stat.executeUpdate();
		}
		stat.close();
		List<Integer> ids = new ArrayList<Integer>();
		Statement query = conn.createStatement();
		ResultSet result = query.executeQuery("SELECT ID FROM EVENTS WHERE originalEvent=0 "
				+ "AND RRULE IS NOT NULL");
		while (result.next()) {
			ids.add(result.getInt(1));
		}
		result.close();
		query.close();
		EventOperator operator = new EventOperator(conn);
		for (int id : ids) {
			updateInstance((EventStruct) operator.load(id), id, false);
		}
	}
}
