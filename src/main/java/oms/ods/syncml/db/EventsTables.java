/*
 * Defines the calendar schema: the EVENTS table with its sync columns, plus Calendar_MetaData,
 * Calendars, Instances, Reminders, BusyBits, Attendees and EVENTS_SYNC_KEY, and the triggers that
 * tie them together. VERSION is the events catalog number registered by CreateDatabaseHelper.
 * updateEventsTables changes no columns and only rebuilds the triggers. The triggers keep one sync
 * key per event and clear a deleted event's instances. They also raise the parent's key whenever a
 * row pointing at it through originalEvent is inserted, updated or deleted.
 */
package oms.ods.syncml.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oms.ods.database.DbOpenHelper;

public class EventsTables {	
	/**
	 * Read by CreateDatabaseHelper as the events catalog version; updateEventsTables has no
	 * per-version steps, so a new number only leads to rebuilt triggers.
	 */
	public static final int VERSION = 3;
	
	static void createEventsTables(Connection conn) throws SQLException {
		
		Statement s = conn.createStatement();
		
		// originalEvent defaults to 0 and links an exception row to its parent event's ID; the NOT
		// NULL flags default to 0, so inserts may omit them.
		String eventTableSql = "CREATE TABLE EVENTS ("
			+ "ID INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY,"
			+ " TITLE VARCHAR(256),"
			+ " DTSTART BIGINT,"
			+ " DTEND BIGINT," 
			+ " ALLDAY INTEGER,"
			+ " REMINDERS INTEGER," 
			+ " RRULE VARCHAR(500),"
			+ " EXDATE VARCHAR(500),"
			+ " LOCATION VARCHAR(128),"
			+ " DESCRIPTION VARCHAR(10000),"
			+ " DURATION VARCHAR(50),"			
			+ " sync_account VARCHAR(50),"			
			+ " sync_id INTEGER,"			
			+ " sync_version VARCHAR(50),"			
			+ " sync_time BIGINT,"			
			+ " sync_local_id INTEGER,"			
			+ " sync_dirty INTEGER,"			
			+ " sync_mark INTEGER,"			
			+ " calendar_id INTEGER NOT NULL DEFAULT 0,"			
			+ " eventStatus INTEGER,"			
			+ " selfAttendeeStatus INTEGER NOT NULL DEFAULT 0,"			
			+ " commentsUri VARCHAR(50),"			
			+ " eventTimezone VARCHAR(50),"			
			+ " visibility INTEGER NOT NULL DEFAULT 0,"			
			+ " transparency INTEGER NOT NULL DEFAULT 0,"			
			+ " hasAlarm INTEGER NOT NULL DEFAULT 0,"			
			+ " hasExtendedProperties INTEGER NOT NULL DEFAULT 0,"			
			+ " rdate VARCHAR(500),"			
			+ " exrule VARCHAR(500),"			
			+ " originalEvent INTEGER NOT NULL DEFAULT 0,"			
			+ " originalInstanceTime BIGINT,"			
			+ " originalAllDay INTEGER,"		
			+ " lastDate BIGINT )"
			;
		s.executeUpdate(eventTableSql);
		
		// A delete trigger resets the row here whose ID equals the deleted event's ID.
		String calendar_MetaDatasql="CREATE TABLE Calendar_MetaData ("
				+ "ID INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY,"
				+"localTimezone VARCHAR(50),"
				+"minInstance BIGINT,"
				+"maxInstance BIGINT,"
				+"minBusyBits INTEGER,"
				+"maxBusyBits INTEGER)";
		s.execute(calendar_MetaDatasql);
		
        // Calendars.ID is a plain primary key with no identity, so each insert must supply it.
        String calendarsSql="CREATE TABLE Calendars ( ID INTEGER PRIMARY KEY ,"
                +"sync_account VARCHAR(500),"
                + "sync_id VARCHAR(500),"
                +"sync_version VARCHAR(500),"
                +"sync_time VARCHAR(500),"
                +"sync_local_id INTEGER,"
                + "sync_dirty INTEGER,"
                +"sync_mark INTEGER,"
                + "url VARCHAR(500),"
                + "name VARCHAR(500),"
                +"displayName VARCHAR(500),"
                +"hidden INTEGER NOT NULL DEFAULT 0,"
                + "color INTEGER,"
                + "access_level INTEGER,"
                + "selected INTEGER NOT NULL DEFAULT 1,"
                +"sync_events INTEGER NOT NULL DEFAULT 0,"
                +"location VARCHAR(500),"
                + "timezone VARCHAR(500))";

        s.execute(calendarsSql);
        
        
        // Instances point back to EVENTS by event_id, which the delete trigger uses to remove them
        // with their event.
        String instancesSql="CREATE TABLE Instances ("
                +"ID INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY,"
                + "event_id INTEGER,"
                + "beginTime BIGINT,"
                + "endTime BIGINT,"
                + "startDay INTEGER,"
                + "endDay INTEGER,"
                + "startMinute INTEGER,"
                + "endMinute INTEGER)"
                ;
        s.execute(instancesSql);
        // Reminders, like Attendees below, link to an event through event_id.
        String remindersSql="CREATE TABLE Reminders ("
                +"ID INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY,"
                + "event_id INTEGER,"
                + "minutes INTEGER,"
                + "method INTEGER NOT NULL DEFAULT 0)"
                ;
        s.execute(remindersSql);
        
// BusyBits is keyed by day number instead of an identity column.
String busyBitsSql="CREATE TABLE BusyBits(day INTEGER PRIMARY KEY,busyBits INTEGER,allDayCount INTEGER)";
s.execute(busyBitsSql);

String attend="CREATE TABLE Attendees ("
+"ID INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY,"
+"event_id INTEGER,"
+"attendeeName VARCHAR(500),"
+"attendeeEmail VARCHAR(500),"
+"attendeeStatus INTEGER,"
+"attendeeRelationship INTEGER,"
+"attendeeType INTEGER)";
s.execute(attend);
	
		// One sync key row per event, written only by the triggers.
		s.executeUpdate("CREATE TABLE EVENTS_SYNC_KEY ( " +
										"ID INT, " +
										"SYNC_KEY INT" +
										")"
										);
		// Triggers are created last so every table their bodies name already exists.
		createEventsTriggers(conn);
		s.close();
	}
	
	static void updateEventsTables(Connection conn, final int oldVersion, final int newVersion) throws SQLException {
		// Triggers are dropped and recreated on every call whatever the versions; the empty switch
		// means no column changes for any old version.
		dropEventsTriggers(conn);
		switch(oldVersion) {
		default:
			break;
		}
		
		createEventsTriggers(conn);
	}
	
	private static void createEventsTriggers(Connection conn) throws SQLException {
		Statement s = conn.createStatement();
		// A new event gets key 1, and two edits leave it at 3.
		final int defaultSyncKey = 1;
		s.executeUpdate("CREATE TRIGGER EVENTS_INSERT " +
								   "AFTER INSERT ON EVENTS " +
								   "REFERENCING NEW AS NEW " +
								   "FOR EACH ROW " +
									"MODE DB2SQL " +
								   "INSERT INTO EVENTS_SYNC_KEY (ID,SYNC_KEY) " +
								   "VALUES (NEW.ID," + defaultSyncKey + ")"
								   );
		
		s.executeUpdate("CREATE TRIGGER EVENTS_UPDATE " +
								   "AFTER UPDATE ON EVENTS " +
								   "REFERENCING OLD AS OLD " +
								   "FOR EACH ROW " +
									"MODE DB2SQL " +
								   "UPDATE EVENTS_SYNC_KEY " +
								   "SET SYNC_KEY=SYNC_KEY+1 " +
								   "WHERE (ID=OLD.ID)");
		
		s.executeUpdate("CREATE TRIGGER EVENTS_DELETE " +
								   "AFTER DELETE ON EVENTS " +
								   "REFERENCING OLD AS OLD " +
								   "FOR EACH ROW " +
									"MODE DB2SQL " +
								   "DELETE FROM EVENTS_SYNC_KEY " +
								   "WHERE (ID=OLD.ID)"
								   );


		s.executeUpdate("CREATE TRIGGER EVENTS_DEL_INSTANCE " +
								   "AFTER DELETE ON EVENTS " +
								   "REFERENCING OLD AS OLD " +
								   "FOR EACH ROW " +
									"MODE DB2SQL " +
								   "DELETE FROM INSTANCES " +
								   "WHERE (EVENT_ID=OLD.ID)"
								   );

		// Zeroes the Calendar_MetaData row whose ID equals the deleted event's ID, matching on ID
		// rather than on any event link.
		s.executeUpdate("CREATE TRIGGER EVENTS_DEL_META_DATA " +
								   "AFTER DELETE ON EVENTS " +
								   "REFERENCING OLD AS OLD " +
								   "FOR EACH ROW " +
									"MODE DB2SQL " +
								   "UPDATE Calendar_MetaData " +
								   "SET MININSTANCE=0,MAXINSTANCE=0,MINBUSYBITS=0,MAXBUSYBITS=0 " +
								   "WHERE (ID=OLD.ID)"
								   );

		// Inserting an exception row with originalEvent 3 raises event 3's key by one, while
		// EVENTS_INSERT gives the new row its own key of 1.
		s.executeUpdate("CREATE TRIGGER EX_EVENTS_INSERT " +
						   "AFTER INSERT ON EVENTS " +
						   "REFERENCING NEW AS NEW " +
						   "FOR EACH ROW " +
							"MODE DB2SQL " +
						   "UPDATE EVENTS_SYNC_KEY " +
						   "SET SYNC_KEY=SYNC_KEY+1 " +
						   "WHERE (ID=NEW.originalEvent)"
						   );

		// Editing an exception, for example ID 7 with originalEvent 3, raises key 7 through
		// EVENTS_UPDATE and key 3 here.
		s.executeUpdate("CREATE TRIGGER EX_EVENTS_UPDATE " +
						   "AFTER UPDATE ON EVENTS " +
						   "REFERENCING OLD AS OLD " +
						   "FOR EACH ROW " +
							"MODE DB2SQL " +
						   "UPDATE EVENTS_SYNC_KEY " +
						   "SET SYNC_KEY=SYNC_KEY+1 " +
						   "WHERE (ID=OLD.originalEvent)");

		s.executeUpdate("CREATE TRIGGER EX_EVENTS_DELETE " +
						   "AFTER DELETE ON EVENTS " +
						   "REFERENCING OLD AS OLD " +
						   "FOR EACH ROW " +
							"MODE DB2SQL " +
						   "UPDATE EVENTS_SYNC_KEY " +
						   "SET SYNC_KEY=SYNC_KEY+1 " +
						   "WHERE (ID=OLD.originalEvent)"
						   );		
		s.close();
		return;
	}
	
	private static void dropEventsTriggers(Connection conn) throws SQLException {
		// Must list every trigger createEventsTriggers makes, or recreating them would fail on a
		// name that still exists.
		final String[] triggers = { 
			"EVENTS_INSERT",
			"EVENTS_UPDATE",
			"EVENTS_DELETE",
			"EVENTS_DEL_INSTANCE",
			"EVENTS_DEL_META_DATA",
			"EX_EVENTS_INSERT",
			"EX_EVENTS_UPDATE",
			"EX_EVENTS_DELETE"	
		};
		DbOpenHelper.dropTriggers(triggers, conn);
	}
	
}
