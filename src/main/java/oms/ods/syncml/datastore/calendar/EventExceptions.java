/*
 * Converts a calendar event's exceptions to its recurrence between Calendar XML and the phone-side
 * EventStruct. On the inbound path, parse reads each Calendar:Exception child into an
 * EventException, and toPhone turns each one into an EventStruct attached to the parent event. On
 * the outbound path, toServer builds one EventException per exception struct of the event, and
 * serialize writes them inside a Calendar:Exceptions wrapper. The shared state is mExceptions,
 * which is only ever appended to, so calling parse or toServer twice on one instance accumulates
 * entries.
 */
package oms.ods.syncml.datastore.calendar;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.android.vdata.calendar.Dur;
import oms.syncml.ds.xml.CalendarXml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class EventExceptions implements ICalendarComplexItem {
	/**
	 * Keeps entries in the order they were read from XML or listed on the event; it starts as an
	 * empty list, so toPhone can iterate it without a null check.
	 */
	private List<EventException> mExceptions = new ArrayList<EventException>();
	
	@Override
	public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Expects the parser to sit on the Calendar:Exceptions start tag. Each child is consumed
		// through its own end tag by EventException.parse or bypassTag, so the first END_TAG seen
		// here is the wrapper's.
		boolean leave = false;
		
		do {
			int eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if ("Calendar:Exception".equals( name )) {
					EventException ex = new EventException();
					ex.parse(parser);
					mExceptions.add(ex);
				} else {
					CalendarXml.bypassTag(parser);
				}
				break;
			case XmlPullParser.END_TAG:
				leave = true;
				break;
			default:
				break;
			}
		} while (leave == false);
	}

	@Override
	public void serialize(XmlSerializer serilizer, int state) throws IllegalArgumentException, IllegalStateException,
			IOException {
		// An empty list writes nothing at all, not even an empty wrapper element.
		if (mExceptions == null || mExceptions.size() <= 0) return;
		serilizer.startTag(null, "Calendar:Exceptions");
		for (EventException ex : mExceptions) {
			ex.serialize(serilizer, state);
		}
		serilizer.endTag(null, "Calendar:Exceptions");
	}

	@Override
	public void toPhone(EventStruct eventStruct) {
		if (mExceptions.size() > 0) {
			for (EventException ex : mExceptions) {
				ex.toPhone(eventStruct);
			}
		}
	}
	
	@Override
	public void toServer(EventStruct event) {
		// Each exception of the event becomes one server-side entry; with none, mExceptions is
		// left as it was.
		List<EventStruct> events = event.getExceptions();
		if (events == null || events.size() <= 0) {
			return;
		}
		for (EventStruct e : events) {
			EventException ex = new EventException();
			ex.toServer(e);
			mExceptions.add(ex);
		}
	}
	
	/**
	 * Holds one exception as raw element text, either as read from XML or as formatted by
	 * toServer.
	 */
	private static class EventException {
		private String Deleted;
		private String AllDayEvent;
		private String Body;
		private String BusyStatus;
		private String Categories;
		private String CreationTime;
		private String DtStamp;
		private String EndTime;
		private String ExceptionStartTime;
		private String Location;
		private String Sensitivity;
		private String StartTime;
		private String Reminder;		// One minute multiples
		private String Subject;
		
		/**
		 * Uses the same loop shape as the outer parse. nextText leaves the parser on each field's
		 * end tag, so the loop stops only at the END_TAG of Calendar:Exception itself. Categories
		 * is skipped, so its field is never filled.
		 */
		public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
			boolean leave = false;
			
			do {
				int eventType = parser.next();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if ("Calendar:AllDayEvent".equals(name)) {	
						AllDayEvent = parser.nextText();
					} else if ("Calendar:Body".equals(name)) {	
						Body = parser.nextText();
					} else if ("Calendar:BusyStatus".equals(name)) {	
						BusyStatus = parser.nextText();
					} else if ("Calendar:Categories".equals(name)) {	
						CalendarXml.bypassTag(parser);
					} else if ("Calendar:DTStamp".equals(name)) {	
						DtStamp = parser.nextText();
					} else if ("Calendar:EndTime".equals(name)) {	
						EndTime = parser.nextText();
					} else if ("Calendar:Exception_StartTime".equals(name)) {	
						ExceptionStartTime = parser.nextText();
					} else if ("Calendar:Location".equals(name)) {	
						Location = parser.nextText();
					} else if ("Calendar:Sensitivity".equals(name)) {	
						Sensitivity = parser.nextText();
					} else if ("Calendar:StartTime".equals(name)) {	
						StartTime = parser.nextText();
					} else if ("Calendar:Reminder_MinsBefore".equals(name)) {	
						Reminder = parser.nextText();
					} else if ("Calendar:Subject".equals(name)) {	
						Subject = parser.nextText();
					}else if ("Calendar:Exception_IsDeleted".equals(name)) {
						Deleted = parser.nextText();
					} else {
						CalendarXml.bypassTag(parser);
					}	
					break;
				case XmlPullParser.END_TAG:
					leave = true;
					break;
				default:
					break;
				}
			} while (leave == false);
		}
		
		public void serialize(XmlSerializer serilizer, int state) throws IllegalArgumentException, IllegalStateException,
				IOException {
			// Writes the elements in this fixed order whatever order they were read in. Categories
			// and CreationTime are never written.
			serilizer.startTag(null, "Calendar:Exception");
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:Exception_IsDeleted", Deleted);
			
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:Exception_StartTime", ExceptionStartTime);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:DTStamp", DtStamp);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:StartTime", StartTime);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:EndTime", EndTime);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:Subject", Subject);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:Body", Body);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:Location", Location);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:Sensitivity", Sensitivity);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:BusyStatus", BusyStatus);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:AllDayEvent", AllDayEvent);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:Reminder_MinsBefore", Reminder);
			
			serilizer.endTag(null, "Calendar:Exception");

		}
		
		public void toPhone(EventStruct eventStruct) {
			EventStruct exception = new EventStruct();
			   long dtStart;
					Long time = null; 
			    // Times are set only when both ends are present. The duration is derived from
			    // their difference: for example, StartTime 10:00 and EndTime 11:30 yield a
			    // 90-minute Dur, whose string form is stored.
			    if(!TextUtils.isEmpty(StartTime) && !TextUtils.isEmpty(EndTime))
			    {
			      dtStart = CalendarDateTime.parseDateTime(StartTime); 

			      Date start = new Date(dtStart);
			      time = CalendarDateTime.parseDateTime(EndTime); 
			      Date end = new Date(time.longValue());
			      Dur dur = new Dur(start, end);
			      exception.setDtStart(dtStart);
			      exception.setDtEnd(time);
			      exception.setDuration(dur.toString());
			    }
			// The exception XML carries no timezone, so it inherits the parent event's.
			exception.setTimezone(eventStruct.getTimezone());
			
			if(!TextUtils.isEmpty(AllDayEvent))
			exception.setAllDay(Convert.stringToBoolean(AllDayEvent));
			
			
			if(!TextUtils.isEmpty(Body))
			{
				exception.setDescription(Body);
			}
			
			if(!TextUtils.isEmpty(Location))
			{
				exception.setLocation(Location);
			}
			if(!TextUtils.isEmpty(Subject))
			{
				exception.setTitle(Subject);
			}
			// Only the exact text "1" marks the occurrence deleted (status 2); null or any other
			// value gives status 0. toServer maps the other way.
			if ("1".equals(Deleted)) {
				exception.setStatus(2);
			} else {
				exception.setStatus(0);
			}
			if(!TextUtils.isEmpty(ExceptionStartTime))
			{
				exception.setExceptionStartTime(CalendarDateTime.parseDateTime(ExceptionStartTime));
			}			
			// This is called even when Reminder is null, leaving ReminderType to decide what that
			// means.
			ReminderType.toPhone(Reminder,exception);
			
			eventStruct.addException(exception);

		}
		
		/**
		 * A missing start falls back to the current time. The end comes from DtEnd, else from
		 * start plus Duration, else equals the start. For example, a start T with a one-hour
		 * duration gives an end of T+1h. DtStamp and Sensitivity are left unset here.
		 */
		public void toServer(EventStruct ex) {
			Date date = new Date();
			long now = date.getTime();
			
			long startTime = now;
			if (ex.getDtStart() != null) {
				startTime = ex.getDtStart();
			}
			
			StartTime = CalendarDateTime.formatDateTime( startTime);   
			
			if (ex.getExceptionStartTime() != null) {	
				ExceptionStartTime = CalendarDateTime.formatDateTime(ex.getExceptionStartTime());
			}
			
			long endTime = startTime;
			if (ex.getDtEnd() != null) {
				endTime = ex.getDtEnd();
			} else if (ex.getDuration() != null) {
				Dur dur = new Dur(ex.getDuration());
				date = dur.getTime(new Date( startTime));
				endTime = date.getTime();
			}
			
			EndTime = CalendarDateTime.formatDateTime(endTime);
			
			// AllDayEvent is always assigned, unlike the optional text fields below.
			AllDayEvent = Convert.BooleanTostring(ex.getAllDay());
			
			if (ex.getDescription() != null) {
				Body = ex.getDescription();
			}
			
			if (ex.getLocation() != null) {
				Location = ex.getLocation();
			}
			
			if (ex.getTitle() != null) {
				Subject = ex.getTitle();
			}
			
			Reminder = ReminderType.toServer(ex);
			
			if (ex.getTransparency() != null) {
				BusyStatus = BusyStatusType.toServer(ex.getTransparency());
			}
			// Only status 2 becomes "1", mirroring toPhone; every other status becomes "0".
			if(ex.getStatus()==2){
				Deleted="1";
			}else Deleted="0";
		}
	}

}
