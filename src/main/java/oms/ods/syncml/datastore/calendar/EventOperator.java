/*
 * Stores calendar events in the EVENTS table over a JDBC Connection and rebuilds them as
 * EventStruct objects for the SyncML datastore. A top-level event is a row whose originalEvent is
 * 0; each of its exceptions is a separate row whose originalEvent holds the parent's ID. Writes
 * (insert, update) store the parent row, call EventOperatorHelper.updateInstance, then write the
 * exception rows through saveException; reads (load, loadNormalEvents, loadEventsInRange) map
 * columns by position and attach exception rows through loadException. getSameObjId matches an
 * incoming event against local rows with isSameEvent, which compares times only to the minute.
 */
package oms.ods.syncml.datastore.calendar;

import android.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import oms.android.vdata.calendar.CalendarStruct;
import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.android.vdata.calendar.Dur;
import oms.android.vdata.calendar.EventRecurrence;
import oms.android.vdata.calendar.Recurrence;
import oms.ods.protocol.TextUtils;
import oms.ods.pub.WordsUtil;
import oms.ods.syncml.datastore.IPimOperator;
import oms.ods.syncml.datastore.SameObjId;
import oms.ods.syncml.db.DatabaseOperator;
import oms.ods.ui.calendar.CalendarUtils;

public class EventOperator implements IPimOperator {

	/**
	 * Created on the first call to instance() and returned by every later call, so all callers of
	 * instance() share one connection.
	 */
	private static EventOperator mInstance = null;

	/**
	 * Used by every query here; set only by the package-private constructor, while the public
	 * no-argument constructor leaves it null.
	 */
	private Connection mConn;
	
	private static final String RULE_SEPARATOR = "\n";
	
	/**
	 * Byte or character limits applied by getLimitedBody before writing, and reused as the
	 * comparison limits in isSameEvent so a value stored cut to the limit still matches its longer
	 * remote form.
	 */
	public static final int TITLE_LIMIT = 256;
	public static final int LOCATION_LIMIT = 128;
	public static final int DESCRIPTION_LIMIT = 10000;
	
	private static final String tag = "EventOperator";
	
	EventOperator(Connection conn) {
		mConn = conn;
	}
	
	public EventOperator() {
		
	}
	
	/**
	 * Takes the connection from DatabaseOperator on first use only; later calls ignore any change
	 * to that connection.
	 */
	public static EventOperator instance() {
		if (mInstance == null) {
			mInstance = new EventOperator(DatabaseOperator.instance().getConn());
		}
		return mInstance;
	}
	
	/**
	 * Any SQLException from insert is caught here and printed, so a failed insert returns 0 rather
	 * than throwing.
	 */
	public int add(Object obj) throws SQLException {
		EventStruct event = (EventStruct) obj;
		int rowId = 0;
		try {
			rowId = this.insert(event);
		} catch (SQLException e) {
			e.printStackTrace();
		}
			
		return rowId;
	}
	
	/**
	 * Writes the parent row, reads back its generated ID, then hands the event to
	 * EventOperatorHelper and stores its exceptions, returning the new ID or 0 when no key comes
	 * back.
	 */
	private int insert(EventStruct event)  throws SQLException{
		int eventKey = 0; 
		// RETURN_GENERATED_KEYS is needed so the new row's ID can be read from getGeneratedKeys
		// after executeUpdate.
		PreparedStatement stat =  mConn.prepareStatement("INSERT INTO EVENTS "
				+ "(TITLE,DTSTART,DTEND,ALLDAY,REMINDERS,RRULE,"
				+ "EXDATE,LOCATION,DESCRIPTION,DURATION,"
				+ "eventStatus,originalEvent,originalInstanceTime,lastDate,eventTimezone,hasAlarm)"
				+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				Statement.RETURN_GENERATED_KEYS);

		stat.setString(1, getLimitedBody(event.getTitle(), TITLE_LIMIT));
		// A null start or end time is stored as 0 through putLongValue.
		stat.setLong(2, putLongValue(event.getDtStart()));
		stat.setLong(3, putLongValue(event.getDtEnd()));
		stat.setInt(4, convertBooleanToInt(event.getAllDay()));
		// Only the first reminder's minutes fit in the single REMINDERS column; see
		// getReminderValue.
		stat.setInt(5, getReminderValue(event));
		
		// RRULE and EXDATE are stored as the text forms built by EventRecurrencOperator; load
		// parses them back with getEventRecurrence and getExdate.
		stat.setString(6, EventRecurrencOperator.getRecureRuleValue(event));
		stat.setString(7, EventRecurrencOperator.getExdateValue(event));
		
		stat.setString(8, getLimitedBody(event.getLocation(), LOCATION_LIMIT));
	
		stat.setString(9, getLimitedBody(event.getDescription(), DESCRIPTION_LIMIT));
		stat.setString(10, event.getDuration());
		stat.setInt(11, putIntegerValue(event.getStatus()));
		// Stays 0 for an ordinary event, which is what marks a row as top-level in the queries
		// below.
		stat.setLong(12, event.getOriginalEventId());
		//originalInstanceTime
		stat.setLong(13, putLongValue(event.getExceptionStartTime()));
		//lastDate
		stat.setLong(14, putLongValue(event.getDtLast()));
		//eventTimezone
		stat.setString(15, event.getTimezone());		
		//hasAlarm
		stat.setInt(16, convertBooleanToInt(event.getHasAlarm()));

		stat.executeUpdate();
		
		// If the driver returns no key row, eventKey stays 0 and that 0 is what the event and its
		// exceptions are given.
		ResultSet result =  stat.getGeneratedKeys();
		if (result.next()) {
			eventKey = result.getInt(1);
		}
		stat.close();
		stat = null;
		
		// The ID must be set before saveException, which writes event.getEventId() into each
		// exception's originalEvent column; without it the exceptions would be linked to 0 and
		// read as top-level events.
		event.setEventId(eventKey);
		EventOperatorHelper.instance().updateInstance(event, eventKey, true);

		List<EventStruct> exceptionList = event.getExceptions();
		if (exceptionList != null && exceptionList.size() > 0) {
			saveException(event, exceptionList);
		}
	
		
		return eventKey;
		
	}
	
	/**
	 * Null and false both give 0, so an unset flag is stored the same as false.
	 */
	private int convertBooleanToInt(Boolean value) {
		int convert = 0;
		if (value != null) {
			if (value) {
				convert = 1;
			} else {
				convert = 0;
			}
		} else {
			convert = 0;
		}
		
		return convert;
		
	}
	
	/**
	 * Only 1 maps to true; 0 and every other value, such as 2, map to false.
	 */
	private boolean convertIntToBoolean(int hasAlarm) {
		boolean value = false;
		if (hasAlarm == 0) {
			value = false;
		} else if (hasAlarm == 1) {
			value = true;
		}
		
		return value;

	}
	
	/**
	 * Reverses putLongValue for lastDate: a stored 0 reads back as null, any other value as
	 * itself.
	 */
	private Long getLongValue(long time) {
		Long value = 0l;
		if (time == 0) {
			value = null;
		} else {
			value = time;
		}
		
		return value;
	}
	
	/**
	 * Maps null to 0 so nullable times can go into NOT-null long parameters; a real 0 and null
	 * become indistinguishable.
	 */
	private long putLongValue(Long value) {
		long longValue = 0;
		
		if (value == null) {
			longValue = 0;
		} else {
			longValue = value;
		}
		
		return longValue;
	}
	
	/**
	 * Same null-to-0 mapping as putLongValue, used for status.
	 */
	private int putIntegerValue(Integer value) {
		int intValue = 0;
		
		if (value == null)
			intValue = 0;
		else 
			intValue = value;
		
		return intValue;
	}
	
	/**
	 * Inserts each exception as its own row linked to event's ID, catching SQLException per item
	 * so one failure does not stop the rest; returns the key of the last row inserted, or 0 if
	 * none. Timezone, start, end, status, hasAlarm, duration and all-day fall back to the parent's
	 * value when the exception's is null.
	 */
	private int saveException(EventStruct event, List<EventStruct> exceptionList) {
		int eventKey = 0;
		
		for (EventStruct ex : exceptionList) {

			try {
				PreparedStatement stat =  mConn.prepareStatement("INSERT INTO EVENTS " +
						"(TITLE,LOCATION,DESCRIPTION,eventTimezone," +
						"calendar_id,DTSTART,DTEND,originalEvent,originalInstanceTime," + 
						"eventStatus,hasAlarm,REMINDERS,DURATION,ALLDAY)" +
						" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);

				int index = 1;
				
				// Unlike the fields below, a missing title, location or description becomes an
				// empty string rather than the parent's value.
				stat.setString(index++, ex.getTitle() != null ? getLimitedBody(ex.getTitle(), TITLE_LIMIT) : "");
				stat.setString(index++, ex.getLocation() != null ? getLimitedBody(ex.getLocation(), LOCATION_LIMIT) : "");
				stat.setString(index++, ex.getDescription() != null ? getLimitedBody(ex.getDescription(), DESCRIPTION_LIMIT) : "");
				
				
				stat.setString(index++, ex.getTimezone() != null ? ex.getTimezone() : event.getTimezone());
			
				stat.setLong(index++, ex.getCalendarId());
				
				//start time
				stat.setLong(index++, putLongValue(ex.getDtStart() != null ? ex.getDtStart() : event.getDtStart()));
				//end time
				stat.setLong(index++, putLongValue(ex.getDtEnd() != null ? ex.getDtEnd() : event.getDtEnd()));
				
			
				//original id
				stat.setLong(index++, event.getEventId());
				
				// No parent fallback here: a null exception start time is stored as 0.
				stat.setLong(index++, putLongValue(ex.getExceptionStartTime()));
				
				stat.setInt(index++, putIntegerValue(ex.getStatus() != null ? ex.getStatus() : event.getStatus()));
				
				//hasAlarm
				stat.setInt(index++, convertBooleanToInt(ex.getHasAlarm() != null ? 
						ex.getHasAlarm() : event.getHasAlarm()));
				
				// Reminder comes only from the exception; with no reminders it is 0 even if the
				// parent has one.
				stat.setInt(index++, getReminderValue(ex));
				stat.setString(index++, ex.getDuration() != null ? ex.getDuration() : event.getDuration());
				// All-day precedence is exception, then parent, then false when both are null.
				boolean isAllday = false;
				if (ex.getAllDay() != null) {
					isAllday = ex.getAllDay();
				} else if (event.getAllDay() != null) {
					isAllday = event.getAllDay();
				}
				stat.setInt(index++, isAllday ? 1 : 0);
				stat.executeUpdate();
			
				ResultSet result =  stat.getGeneratedKeys();
				if (result.next()) {
					eventKey = result.getInt(1);
				}
				ex.setEventId(eventKey);
				stat.close();
				stat = null;
				
				// Each exception row is passed to EventOperatorHelper with its own new key, just
				// as the parent was in insert.
				EventOperatorHelper.instance().updateInstance(ex, eventKey, true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return eventKey;
	}

	
	/**
	 * Returns the minutes of the first reminder only, or 0 for a null or empty list; for reminders
	 * of 15 and 5 minutes, 15 is stored and 5 is dropped.
	 */
	public static int getReminderValue(EventStruct event) {
		int minutes = 0;
		List<CalendarStruct.Reminder> reminderList = event.getReminderList();
		if (reminderList != null && reminderList.size() > 0) {
			CalendarStruct.Reminder reminder = reminderList.get(0);
			minutes = reminder.getMinutes();
		}
		
		return minutes;
	}
	
	/**
	 * Inverse of getReminderValue: 0 or a negative value gives null, while 10 gives a list holding
	 * one 10-minute reminder. A list of 15 and 5 therefore round-trips as a single 15.
	 */
	public static List<CalendarStruct.Reminder> getReminderList(int reminderMintues) {
		List<CalendarStruct.Reminder> reminderList = null;
		
		if (reminderMintues > 0) {
			CalendarStruct.Reminder reminder = new CalendarStruct.Reminder();
			reminder.setMinutes(reminderMintues);
			
			reminderList = new ArrayList<CalendarStruct.Reminder>();
			reminderList.add(reminder);
			
		}
		
		return reminderList;
	}
	
	
	/**
	 * Removes the row and then any rows linked to it as exceptions; returns true whenever no
	 * SQLException is thrown, even if no row had that ID.
	 */
	public boolean delete(int id) throws SQLException {
		PreparedStatement stat =  mConn.prepareStatement("DELETE FROM EVENTS WHERE (ID=?)");
		stat.setInt(1, id);
		stat.executeUpdate();
		stat.close();
		this.deleteExceptionByOriId(id);
		
		return true;
	}
	
	/**
	 * Reads the row with SELECT * and maps columns by position (2 title, 3 start, 4 end, 5
	 * all-day, 6 reminder, 7 RRULE, 8 EXDATE, and so on up to 33 lastDate), so the positions must
	 * match the EVENTS table layout. Returns null when no row has the ID.
	 */
	public Object load(int id) throws SQLException{
		PreparedStatement stat =  mConn.prepareStatement("SELECT * FROM EVENTS WHERE (ID=?)");
		stat.setInt(1, id);
		
		EventStruct event = null;
		
		ResultSet result = stat.executeQuery();
		if (result.next()) {
			event = new EventStruct();
			event.setTitle(result.getString(2));
			event.setDtStart(result.getLong(3));
			event.setDtEnd(result.getLong(4));
			// Only a stored 1 reads as all-day.
			event.setAllDay(result.getInt(5) == 1);
			
			event.setReminderList(EventOperator.getReminderList(result.getInt(6)));
			String rruleValue = result.getString(7);
			
			//rrules & rruleStr
			event.setRruleStr(rruleValue);
			// The raw RRULE text is kept alongside the parsed recurrences so both forms are
			// available to callers.
			event.setRrules(EventRecurrencOperator.getEventRecurrence(rruleValue));
			
			//exdates
			event.setExdates(EventRecurrencOperator.getExdate(result.getString(8)));
			
			event.setLocation(result.getString(9));
		
			event.setDescription(result.getString(10));
			event.setDuration(result.getString(11));
			// Calendar ID is read here but insert never writes calendar_id for a parent row.
			event.setCalendarId(result.getLong(19));
			//eventStatus
			event.setStatus(result.getInt(20));
			//transparency
			event.setTransparency(result.getInt(25));
			//lastDate
			event.setDtLast(getLongValue(result.getLong(33)));
			//originalEvent
			event.setOriginalEventId(result.getLong(30));
			event.setTimezone(result.getString(23));
			//originalInstanceTime
			event.setExceptionStartTime(result.getLong(31));
			
			//hasAlarm
			event.setHasAlarm(convertIntToBoolean(result.getInt(26)));
			
			// The ID must be set first because loadException queries child rows by
			// event.getEventId().
			event.setEventId(id);
			// This replaces the exdates just read from column 8 with the start times of the
			// exception rows.
			this.loadException(event);
		}
		
		result.close();
		stat.close();
		stat = null;
		
		return event;
	}
	
	
	/**
	 * Counts the child rows first to size the exdates array, then turns each child row into an
	 * EventStruct added to the parent's exceptions and records its DTSTART as an exdate. When no
	 * child rows exist the array is never created, so the parent's exdates are set to null.
	 * SQLException is printed and swallowed, leaving the event partly filled.
	 */
	private void loadException(EventStruct event) {
		long[] exdates = null; 
	
		
		int currentPosition = 0;
		int totalRow = 0;
		try {
			PreparedStatement stat =  mConn.prepareStatement("SELECT COUNT"
					+ "(*) total  FROM EVENTS WHERE (originalEvent = ?)");
			stat.setLong(1, event.getEventId());
			
			ResultSet resultCount = stat.executeQuery();
			if (resultCount.next()) {
				totalRow = resultCount.getInt(1);
			}
			resultCount.close();
			stat.close();
			
			stat = mConn.prepareStatement("SELECT * FROM EVENTS WHERE (originalEvent = ?)");
			stat.setLong(1, event.getEventId());
			
			EventStruct ex = null;
			ResultSet result = stat.executeQuery();
			while (result.next()) {
				
				// Created lazily on the first row, sized from the count query above.
				if (exdates == null) {
					exdates = new long[totalRow];
				}
				
				ex = new EventStruct();
				ex.setEventId(result.getLong(1));
				ex.setTitle(result.getString(2));
				ex.setDtStart(result.getLong(3));
				ex.setDtEnd(result.getLong(4));
				ex.setAllDay(result.getInt(5) == 1);
				ex.setReminderList(EventOperator.getReminderList(result.getInt(6)));
				String rruleValue = result.getString(7);
				
				//rrules & rruleStr
				ex.setRruleStr(rruleValue);
				ex.setRrules(EventRecurrencOperator.getEventRecurrence(rruleValue));
				
				//exdates
				ex.setExdates(EventRecurrencOperator.getExdate(result.getString(8)));
				
				ex.setLocation(result.getString(9));
				ex.setDescription(result.getString(10));
				ex.setDuration(result.getString(11));
				ex.setCalendarId(result.getLong(19));
				
				//eventStatus
				ex.setStatus(result.getInt(20));
				
				ex.setExceptionStartTime(ex.getDtStart());
				
				//transparency
				ex.setTransparency(result.getInt(25));
				//lastDate
				ex.setDtLast(getLongValue(result.getLong(33)));
				
				// Linked to the parent's ID in memory rather than read from column 30, which holds
				// the same value for rows selected by originalEvent.
				ex.setOriginalEventId(event.getEventId());
				
				ex.setTimezone(result.getString(23));
				
				//originalInstanceTime
				ex.setExceptionStartTime(result.getLong(31));
				
				//hasAlarm
				ex.setHasAlarm(convertIntToBoolean(result.getInt(26)));
				
				event.addException(ex);
				
				//set ex_date
				exdates[currentPosition] = ex.getDtStart();
				currentPosition++;
			}
			
			event.setExdates(exdates);
			
			result.close();
			stat.close();
			stat = null;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Overwrites the row's fields, removes its instances through InstanceOperator before writing,
	 * calls EventOperatorHelper with the flag false, then replaces all exception rows: the old
	 * ones are deleted and the current list is reinserted. sync_id is written here but not by
	 * insert.
	 */
	public boolean update( int id, Object obj) throws SQLException{
		EventStruct event = (EventStruct)obj;
	
		InstanceOperator instance = new InstanceOperator();
		
		PreparedStatement stat = mConn.prepareStatement("UPDATE EVENTS SET TITLE=?,"
				+ "DTSTART = ?,DTEND = ?,ALLDAY = ?,REMINDERS = ?,RRULE = ?,EXDATE = ?,LOCATION = ?,DESCRIPTION = ?,DURATION = ?,sync_id = ?,eventStatus = ?,eventTimezone = ? ,hasAlarm = ? WHERE (ID=?)", Statement.RETURN_GENERATED_KEYS);

		stat.setString(1, getLimitedBody(event.getTitle(), TITLE_LIMIT));
		
		stat.setLong(2, putLongValue(event.getDtStart()));
		
		stat.setLong(3, putLongValue(event.getDtEnd()));
		stat.setInt(4, convertBooleanToInt(event.getAllDay()));
		stat.setInt(5, getReminderValue(event));
		
		String currentRuleValue = EventRecurrencOperator.getRecureRuleValue(event);
		
		// Instances are deleted unconditionally in this overload, whereas update(EventStruct, int)
		// deletes them only when the RRULE text changed.
		instance.deleteInstanceByEventId(id);
		
		stat.setString(6, currentRuleValue);
		stat.setString(7, EventRecurrencOperator.getExdateValue(event));
		stat.setString(8, getLimitedBody(event.getLocation(), LOCATION_LIMIT));
		stat.setString(9, getLimitedBody(event.getDescription(), DESCRIPTION_LIMIT));
		stat.setString(10, event.getDuration());
		// sync_id is only ever set through this update; insert leaves it to the table default.
		stat.setLong(11, event.getSyncId());
		
		stat.setInt(12, putIntegerValue(event.getStatus()));
		stat.setString(13, event.getTimezone());
		
		//hasAlarm
		stat.setInt(14, convertBooleanToInt(event.getHasAlarm()));
		
		stat.setInt(15, id);
		
		stat.executeUpdate();
		stat.close();
		
		EventOperatorHelper.instance().updateInstance(event, id, false);
		
		// Must be set before saveException, which links each exception through event.getEventId().
		event.setEventId(id);
		
		// Old exception rows are removed before reinserting so an update never leaves duplicate
		// exceptions.
		this.deleteExceptionByOriId(id);
		List<EventStruct> exceptionList = event.getExceptions();
		if (exceptionList != null && exceptionList.size() > 0) {
			saveException(event, exceptionList);
		}
	
		
		return true;
	}
	
	private void deleteExceptionByOriId(int originalId) {
		try {
			PreparedStatement stat =  mConn.prepareStatement("DELETE FROM EVENTS where originalEvent = ?");
			stat.setInt(1, originalId);
	
			stat.executeUpdate();
			stat.close();
			stat = null;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Changes only the RRULE column, deleting the event's instances only when the new rule text
	 * differs from the stored one, then calls EventOperatorHelper with the flag false.
	 */
	public boolean update(EventStruct event, int id) throws SQLException{
		
		
		InstanceOperator instance = new InstanceOperator();
		
		PreparedStatement stat =  mConn.prepareStatement("update events set RRULE = ? WHERE (ID=?)", Statement.RETURN_GENERATED_KEYS);
		
		String currentRuleValue = EventRecurrencOperator.getRecureRuleValue(event);
		
		// Read before executeUpdate so it still holds the old rule text; reading it afterwards
		// would always equal currentRuleValue.
		String oriRuleValue = EventRecurrencOperator.getOriginalRuleValue(id);
		
		//if the rrule content changed
		if (!TextUtils.equals(oriRuleValue, currentRuleValue)) {
			instance.deleteInstanceByEventId(id);
		}
		
		stat.setString(1, currentRuleValue);
		stat.setInt(2, id);
		stat.executeUpdate();
		stat.close();
		
		EventOperatorHelper.instance().updateInstance(event, id, false);
		return true;
	}
	
	/**
	 * Writes the new times, then reloads the whole row with its exceptions so EventOperatorHelper
	 * works from the stored state rather than a partial object.
	 */
	public boolean updateByTime(long startTime, long endTime, int eventId) throws SQLException {


		PreparedStatement stat =  mConn.prepareStatement("UPDATE EVENTS SET DTSTART = ?,DTEND = ? WHERE (ID=?)", Statement.RETURN_GENERATED_KEYS);

		// The long argument is boxed into putLongValue and passes through unchanged.
		stat.setLong(1, putLongValue(startTime));
		stat.setLong(2, putLongValue(endTime));
		stat.setInt(3, eventId);
		stat.executeUpdate();
		stat.close();
		
		
		EventStruct event = (EventStruct) this.load(eventId);
		
		EventOperatorHelper.instance().updateInstance(event, eventId, false);
		
		return true;
	}
	
	/**
	 * Same write-then-reload pattern as updateByTime; returns false instead of throwing when any
	 * SQL step fails.
	 */
	public boolean updateEventStatus(int status, int eventId) {
		PreparedStatement stat;
		try {
			stat = mConn.prepareStatement("UPDATE EVENTS SET eventStatus = ? WHERE (ID=?)", Statement.RETURN_GENERATED_KEYS);

			stat.setInt(1, status);
			stat.setInt(2, eventId);
			stat.executeUpdate();
			stat.close();
			
			
			EventStruct event = (EventStruct) this.load(eventId);
			
			EventOperatorHelper.instance().updateInstance(event, eventId, false);
			
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Finds a local event matching a remote one during slow sync: candidates are rows with the
	 * same title whose ID, converted by CHAR, is not already a SERVER_ITEM_ID in MAP for this sync
	 * source. Each candidate is loaded in full and compared with isSameEvent; the first match wins
	 * and null means none.
	 */
	public SameObjId getSameObjId(Object obj, int syncSourceId) throws SQLException{
		SameObjId sameId = null;
		EventStruct event = (EventStruct)obj;
		PreparedStatement stat = null;

		// A null or empty title matches rows whose TITLE is either NULL or '', since both forms
		// can be stored.
		if(event.getTitle() == null || event.getTitle().length() == 0)
		{
        	stat = mConn.prepareStatement("SELECT ID FROM EVENTS WHERE ((TITLE IS NULL OR TITLE='') AND CHAR(ID) NOT IN (SELECT SERVER_ITEM_ID FROM MAP WHERE (DEVICE_SYNC_SOURCE_ID=?)))");
        	stat.setInt(1, syncSourceId);
		}
		else
		{
			stat = mConn.prepareStatement("SELECT ID FROM EVENTS WHERE (TITLE=? AND CHAR(ID) NOT IN (SELECT SERVER_ITEM_ID FROM MAP WHERE (DEVICE_SYNC_SOURCE_ID=?)))");
			stat.setString(1, event.getTitle() != null ? event.getTitle() : "");
        	stat.setInt(2, syncSourceId);
		}

		ResultSet result = stat.executeQuery();
		while (result.next()) {
			int eventId = result.getInt(1);
			// Loading fills exceptions and exdates, which isSameEvent compares.
			EventStruct eventStruct = (EventStruct) this.load(eventId);
			
			if (this.isSameEvent(eventStruct, event)) {
				//stop comparing instances if one same object found.
				sameId = new SameObjId(eventId);
				break;
			}
		}
		result.close();
		stat.close();
		
		return sameId;
	}
	
	/**
	 * Compares fields in a fixed order and returns false at the first difference, logging which
	 * field differed. Times are compared to the minute, text up to the write limits, and the
	 * description after trimming. Calling it rewrites both events' exdates through
	 * setExceptionTime.
	 */
	private boolean isSameEvent(EventStruct local, EventStruct remote) {
		Log.d(tag, "SLOW SYNC comparing: " + local.getTitle()+ ", " + remote.getTitle());
		if (!TextUtils.equalsWithLimit(local.getTitle(), remote.getTitle(), TITLE_LIMIT)) {
			Log.d(tag, "TITLE: " + local.getTitle() + "<>" + remote.getTitle());
			return false;
		}
		// Times are truncated to the minute before comparing, so 10:00:00 and 10:00:45 match, but
		// 10:00:59 and 10:01:00 do not.
		if (!compareTimeWithoutSec(
				putLongValue(local.getDtStart()), 
				putLongValue(remote.getDtStart()))) {
			Log.d(tag, "DT START: " + local.getDtStart() + "<>" + remote.getDtStart());
			return false;
		}
		if (!compareTimeWithoutSec(
				putLongValue(local.getDtEnd()), 
				putLongValue(remote.getDtEnd()))) {
			Log.d(tag, "DT END: " + local.getDtEnd() + "<>" + remote.getDtEnd());
			return false;
		}
		// Null and false both convert to 0, so they count as the same all-day value; hasAlarm
		// below works the same way.
		if (convertBooleanToInt(local.getAllDay()) != convertBooleanToInt(remote.getAllDay())) {
			Log.d(tag, "ALL DAY: " + local.getAllDay() + "<>" + remote.getAllDay());
			return false;
		}
		if (convertBooleanToInt(local.getHasAlarm()) != convertBooleanToInt(remote.getHasAlarm())) {
			Log.d(tag, "HAS ALARM: " + local.getHasAlarm() + "<>" + remote.getHasAlarm());
			return false;
		}
		// Only the first reminder of each side is compared, matching what the table can store.
		if (getReminderValue(local) != getReminderValue(remote)) {
			Log.d(tag, "REMINDER: " + getReminderValue(local) + "<>" + getReminderValue(remote));
			return false;
		}
		
		if (!compareRruleWithoutSec(local, remote)) {
			Log.d(tag, "RRULE: " + EventRecurrencOperator.getRecureRuleValue(local) + "<>" + EventRecurrencOperator.getRecureRuleValue(remote));
			return false;
		}
		
		// Exdates on both sides are rebuilt from their exception start times first, so the
		// comparison is of exception rows rather than of the stored EXDATE text.
		if (!compareExdateWithoutSec(setExceptionTime(local), setExceptionTime(remote))) {
			Log.d(tag, "EX DATE: " + EventRecurrencOperator.getExdateValue(setExceptionTime(local)) + "<>" + EventRecurrencOperator.getExdateValue(setExceptionTime(remote)));
			return false;
		}
		
		if (!TextUtils.equalsWithLimit(local.getLocation(), remote.getLocation(), LOCATION_LIMIT)) {
			Log.d(tag, "LOCATION: " + local.getLocation() + "<>" + remote.getLocation());
			return false;
		}
		if (!TextUtils.equalsWithLimit(local.getDescription() != null ? local.getDescription().trim() : null, remote.getDescription() != null ? remote.getDescription().trim() : null, DESCRIPTION_LIMIT)) {
			Log.d(tag, "DESCRIPTION: " + local.getDescription() + "<>" + remote.getDescription());
			return false;
		}
		
		if (!TextUtils.equals(local.getDuration(), remote.getDuration())) {
			Log.d(tag, "Duration: " + local.getDuration() + "<>" + remote.getDuration());
			return false;
		}
		
		if (putIntegerValue(local.getStatus()) != putIntegerValue(remote.getStatus())) {
			Log.d(tag, "STATUS: " + local.getStatus() + "<>" + remote.getStatus());
			return false;
		}
		
		// Compared exactly, with no minute truncation, since it is an ID.
		if (local.getOriginalEventId() != remote.getOriginalEventId()) {
			Log.d(tag, "ORIGINAL EVENT ID: " + local.getOriginalEventId() + "<>" + remote.getOriginalEventId());
			return false;
		}
		
		if (!compareTimeWithoutSec(
				putLongValue(local.getExceptionStartTime()), 
				putLongValue(remote.getExceptionStartTime()))) {
			Log.d(tag, "EXCEPTION START TIME: " + local.getExceptionStartTime() + "<>" + remote.getExceptionStartTime());
			return false;
		}
		
		Log.d(tag, "The same.");
		
		return true;
	}
	
	/**
	 * Overwrites the event's exdates with its exceptions' start times in list order; a null
	 * exception list gives null exdates and an empty list gives a zero-length array. The event
	 * passed in is changed and also returned.
	 */
	private EventStruct setExceptionTime(EventStruct event) {
		List<EventStruct> exception = event.getExceptions();
		long[] localExDate = null;
		
		if ( exception != null ) {
			localExDate = new long[exception.size()];
			for (int i=0; i<exception.size(); i++) {
				localExDate[i] = exception.get(i).getDtStart();
			}
		} 
		
		event.setExdates(localExDate);
		
		return event;
	}
	/**
	 * 
	 * Func:load all events that are not exceptions, each together with its exceptions.
	 */
	public List<EventStruct> loadNormalEvents() {
		
		// Returns every top-level row (originalEvent 0) with its exceptions attached, or null on
		// any SQLException. Unlike load, transparency is not read here.
		try {
			List<EventStruct> eventList = new ArrayList<EventStruct>();
			
			
			PreparedStatement stat = mConn.prepareStatement("select * from events where originalEvent = 0");
				
			EventStruct event = null;
			ResultSet result = stat.executeQuery();
			while (result.next()) {
				event = new EventStruct();
				event.setEventId(result.getInt(1));
				event.setTitle(result.getString(2));
				event.setDtStart(result.getLong(3));
				event.setDtEnd(result.getLong(4));
				event.setAllDay(result.getInt(5) == 1);
				
				event.setReminderList(EventOperator.getReminderList(result.getInt(6)));
				String ruleValue = result.getString(7);
				
				//rrules & rruleStr
				event.setRruleStr(ruleValue);
				event.setRrules(EventRecurrencOperator.getEventRecurrence(ruleValue));
				
				//exdates
				event.setExdates(EventRecurrencOperator.getExdate(result.getString(8)));
				
				event.setLocation(result.getString(9));
				event.setDescription(result.getString(10));
				event.setDuration(result.getString(11));
				event.setCalendarId(result.getLong(19));
				
				//eventStatus
				event.setStatus(result.getInt(20));
				
				//lastDate
				event.setDtLast(getLongValue(result.getLong(33)));
				
				//originalEvent
				event.setOriginalEventId(result.getLong(30));
				
				event.setTimezone(result.getString(23));
				
				//originalInstanceTime
				event.setExceptionStartTime(result.getLong(31));
				
				//hasAlarm
				event.setHasAlarm(convertIntToBoolean(result.getInt(26)));
				
				eventList.add(event);
				
				//need load exception for normal event
				this.loadException(event);
				
			}
			result.close();
			stat.close();
			return eventList;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		
	}

	
	/**
	 * Removes every row, top-level and exception alike.
	 */
	public void deleteAll() throws SQLException {
		PreparedStatement stat =  mConn.prepareStatement("DELETE FROM EVENTS");
		
		stat.executeUpdate();
		stat.close();
		stat = null;
		
	}
	
	/*
	 * if event has exception
	 */
	public boolean existException(int currentId) {
		// True when at least one row names currentId as its originalEvent; a SQLException also
		// yields false.
		boolean exist = false;
		
		int totalRow = 0;
		try {
			
			PreparedStatement stat =  mConn.prepareStatement("SELECT COUNT"
					+ "(*) total  FROM EVENTS WHERE (originalEvent = ?)");
			stat.setInt(1, currentId);
			
			ResultSet result = stat.executeQuery();
			
			if (result.next()) {
				totalRow = result.getInt(1);
				
			}
			result.close();
			stat.close();
			
			if (totalRow > 0) {
				exist = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return exist;
		
	}
	
	/**
	 * 
	 * Func:if the original event of an exception exists
	 */
	public boolean existOriginal(int exceptionId) {
		// The subquery takes the row's originalEvent and counts rows with that ID. A missing row
		// gives a null subquery result and so false; a top-level row gives 0, so the result is
		// true only if a row with ID 0 exists.
		boolean exist = false;
		
		int totalRow = 0;
		try {
			PreparedStatement stat =  mConn.prepareStatement("SELECT COUNT"
					+ "(*) total  FROM EVENTS WHERE ID = (select originalEvent from events where ID = ?)");
			stat.setInt(1, exceptionId);
			
			ResultSet result = stat.executeQuery();
			
			if (result.next()) {
				totalRow = result.getInt(1);
				
			}
			result.close();
			stat.close();
			
			if (totalRow > 0) {
				exist = true;
			}
		
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return exist;
		
	}
	
	/**
	 * 
	 * Func:if current id is an exception
	 */
	public boolean isExcetpion(int currentId) {
		// True only when the row exists and its originalEvent is non-zero; a missing row or a
		// SQLException gives false.
		boolean isExc = false;
		int totalRow = 0;
		try {
			
			PreparedStatement stat =  mConn.prepareStatement("SELECT COUNT"
					+ "(*) total  FROM EVENTS WHERE ID = ? and originalEvent != 0");
			stat.setInt(1, currentId);
			
			ResultSet result = stat.executeQuery();
			
			if (result.next()) {
				totalRow = result.getInt(1);
			}
			result.close();
			stat.close();
			
			if (totalRow > 0) {
				isExc = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return isExc;
	}
	
	/**
	 * 
	 * Func:get original event id
	 */
	public int getOriginalId(int currentId) {
		// Returns 0 for a top-level row, a missing row, or a SQLException, so callers cannot tell
		// these apart.
		int originalId = 0;
		
		try {
			
			PreparedStatement stat =  mConn.prepareStatement("SELECT originalEvent FROM EVENTS WHERE ID = ?");
			stat.setInt(1, currentId);
			
			ResultSet result = stat.executeQuery();
			
			if (result.next()) {
				originalId = result.getInt(1);
			}
			result.close();
			stat.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return originalId;
	}
	
	/**
	 * Copy original event contents to current event
	 * @param original 
	 * @param current
	 * @return  Current event.
	 */
	public static EventStruct copyEvent(EventStruct original, EventStruct current){
		// Copies the other fields of original into current, but keeps current's own start, end and
		// event ID.
		current.setTitle(original.getTitle());
		current.setAllDay(original.getAllDay());
		current.setAttendeeList(original.getAttendeeList());
		current.setCalendarId(original.getCalendarId());
		current.setCategories(original.getCategories());
		current.setDescription(original.getDescription());
		current.setDtLast(original.getDtLast());
		current.setExceptions(original.getExceptions());
		current.setExceptionStartTime(original.getExceptionStartTime());
		current.setExdates(original.getExdates());
		current.setExrules(original.getExrules());
		current.setHasAlarm(original.getHasAlarm());
		current.setInstanceId(original.getInstanceId());
		current.setLocation(original.getLocation());
		current.setMeetingStatus(original.getMeetingStatus());
		current.setOriginalEventId(original.getOriginalEventId());
		current.setRdates(original.getRdates());
		current.setReminderList(original.getReminderList());
		current.setRrules(original.getRrules());
		current.setRruleStr(original.getRruleStr());
		current.setSelfAttendeeStatus(original.getSelfAttendeeStatus());
		current.setStatus(original.getStatus());
		current.setSyncId(original.getSyncId());
		current.setTimezone(original.getTimezone());
		current.setTransparency(original.getTransparency());
		current.setUid(original.getUid());
		current.setVisibility(original.getVisibility());
		
		// Duration is recomputed from current's own start and end through Dur, so it reflects
		// current's times, not original's.
		Calendar calendar = CalendarUtils.getCurrentCalendar(current.getDtStart());
		Date start = calendar.getTime();

		calendar = CalendarUtils.getCurrentCalendar(current.getDtEnd());
		Date end = calendar.getTime();
	
		Dur dur = new Dur(start, end);
		current.setDuration(dur.toString());
		
		return current;
		
	}
	
	/**
	 * Func:limit chars
	 * @param body
	 * @param limit
	 * @return the body, cut to the limit if it is longer
	 */
	private String getLimitedBody(String body, int limit) {
		// Length is measured by WordsUtil.getEncodingLength with a null encoding argument, and an
		// over-long body is cut by subByChar to the same limit; a body within the limit is
		// returned unchanged.
		if (WordsUtil.getEncodingLength(body, null) > limit) {
			body = WordsUtil.subByChar(body, null, limit);
		}
		
		return body;
	}
	
	/**
	 * Drops the sub-minute remainder from each value; taking MINUTE_MILLIS as 60000, 125000
	 * becomes 120000. Java's % keeps the sign, so negative times are cut toward zero: -30000
	 * becomes 0.
	 */
	private boolean compareTimeWithoutSec(long left, long right) {
		long leftTime = left - left%CalendarUtils.MINUTE_MILLIS;
		long rightTime = right - right%CalendarUtils.MINUTE_MILLIS;
		
		if (leftTime == rightTime) {
			return true;
		}
		return false;
		
	}
	
	
	/**
	 * Both null counts as equal; one null, or lengths that differ, counts as different. Otherwise
	 * dates are compared pairwise by position to the minute, so the same dates in a different
	 * order do not match.
	 */
	private boolean compareExdateWithoutSec(EventStruct left, EventStruct right) {
		long[] leftEx = left.getExdates();
		long[] rightEx = right.getExdates();

		if (leftEx == null || rightEx == null || leftEx.length != rightEx.length) {
			if ( leftEx != null || rightEx != null) {
				return false;
			} else {
				return true; 
			}
		}
	
		for (int i=0; i<leftEx.length; i++) {
			if (!compareTimeWithoutSec(leftEx[i], rightEx[i])) {
				return false;
			}
		}
		
		return true;
		
	}
	
	/**
	 * Both rule arrays null counts as equal; one null or different lengths as different. Each pair
	 * of rules is turned into text with its date-time stamps removed and compared, and when both
	 * have an UNTIL the parsed times must lie within two minutes.
	 */
	private boolean compareRruleWithoutSec(EventStruct left, EventStruct right) {
		EventRecurrence[] leftRecurs = left.getRrules();
		EventRecurrence[] rightRecurs = right.getRrules();
		
		if (leftRecurs == null || rightRecurs == null || leftRecurs.length != rightRecurs.length) {
			if (leftRecurs != null || rightRecurs != null) {
				return false;
			} 
			return true;
		}
		
		for (int i=0; i<leftRecurs.length; i++) {
			// Matches a stamp of eight digits, a T, six digits and an optional Z, so rules
			// differing only in such stamps compare equal as text.
			String pattern = "\\d{8}T\\d{6}Z?";
			
			String leftValue = Recurrence.createRecurrenceValue(leftRecurs[i]);
			String rightValue = Recurrence.createRecurrenceValue(rightRecurs[i]);
			
			leftValue = leftValue.replaceAll(pattern, "").trim();
			rightValue = rightValue.replaceAll(pattern,"").trim();

			if(!leftValue.equals(rightValue)) {
				return false;
			}
			
			if (leftRecurs[i].until != null && rightRecurs[i].until != null) {
				long leftUntil = CalendarUtils.parseUntilDateString(leftRecurs[i].until, 
												left.getTimezone(), 
												left.getAllDay() != null ? left.getAllDay() : false);
				long rightUntil = CalendarUtils.parseUntilDateString(rightRecurs[i].until,
						right.getTimezone(), 
						right.getAllDay() != null? right.getAllDay() : false);
								
				// The window is strict: a difference of exactly two minutes fails, while one
				// minute 59 seconds passes.
				if (!(leftUntil - rightUntil < 2*CalendarUtils.MINUTE_MILLIS && leftUntil - rightUntil > -2*CalendarUtils.MINUTE_MILLIS)) {
					return false;
				}
			}
	
		}
		
		return true;
	}
	
	/**
	 * Returns top-level events touching [begin, end], each with its exceptions, or null on a
	 * SQLException. Non-recurring events are kept unless they start after end or end before begin;
	 * recurring events are kept whenever they start at or before end, whether or not their series
	 * reaches the range.
	 */
	public List<EventStruct> loadEventsInRange(long begin, long end) {
		try {
			List<EventStruct> eventList = new ArrayList<EventStruct>();
			
			//load non-recurring events overlapping the range.
			//load recurring events starting before the range ends.
			PreparedStatement stat = mConn.prepareStatement("SELECT * FROM EVENTS WHERE originalEvent=0 AND RRULE IS NULL  AND ID NOT IN (SELECT ID FROM EVENTS WHERE DTSTART>? OR DTEND<?) UNION ALL SELECT * FROM EVENTS WHERE originalEvent=0 AND RRULE IS NOT NULL AND DTSTART<=?");
						
			EventStruct event = null;
			// Parameter order is end, begin, end. With begin 100 and end 200, an event from 150 to
			// 250 is kept, one from 201 to 300 is dropped, and one from 50 to 100 is kept because
			// its end is not before begin.
			stat.setLong(1, end);
			stat.setLong(2, begin);
			stat.setLong(3, end);
			
			
			ResultSet result = stat.executeQuery();
			while (result.next()) {
				event = new EventStruct();
				event.setEventId(result.getInt(1));
				event.setTitle(result.getString(2));
				event.setDtStart(result.getLong(3));
				event.setDtEnd(result.getLong(4));
				event.setAllDay(result.getInt(5) == 1);
				
				event.setReminderList(EventOperator.getReminderList(result.getInt(6)));
				String ruleValue = result.getString(7);
				
				//rrules & rruleStr
				event.setRruleStr(ruleValue);
				event.setRrules(EventRecurrencOperator.getEventRecurrence(ruleValue));
				
				//exdates
				event.setExdates(EventRecurrencOperator.getExdate(result.getString(8)));
				
				event.setLocation(result.getString(9));
				event.setDescription(result.getString(10));
				event.setDuration(result.getString(11));
				event.setCalendarId(result.getLong(19));
				
				//eventStatus
				event.setStatus(result.getInt(20));
				
				//lastDate
				event.setDtLast(getLongValue(result.getLong(33)));
				
				//originalEvent
				event.setOriginalEventId(result.getLong(30));
				
				event.setTimezone(result.getString(23));
				
				//originalInstanceTime
				event.setExceptionStartTime(result.getLong(31));
				
				//hasAlarm
				event.setHasAlarm(convertIntToBoolean(result.getInt(26)));
				
				// Exceptions are loaded before the event is added here, the reverse of
				// loadNormalEvents; either order gives the same result because the list holds the
				// same object.
				this.loadException(event);
	
				eventList.add(event);
			}
			result.close();
			stat.close();
			return eventList;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

}
