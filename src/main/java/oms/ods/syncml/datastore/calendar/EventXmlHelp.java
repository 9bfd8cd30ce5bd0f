/*
 * Holds one calendar event as the text of its Calendar XML elements and converts it in both
 * directions. Inbound, parse finds the Calendar element and handleEvent fills the string fields,
 * handing the Recurrence and Exceptions subtrees to their own objects; getEventStruct then builds
 * a phone EventStruct from those fields. Outbound, the EventStruct constructor fills the same
 * fields, and serializer(state) writes them as a Calendar document. The fields are the only link
 * between each pair of steps, so parse must run before getEventStruct.
 */
package oms.ods.syncml.datastore.calendar;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;
import oms.android.vdata.calendar.Dur;
import oms.syncml.ds.xml.CalendarXml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class EventXmlHelp {
	/**
	 * The state value for which serializer also writes the organizer name and email.
	 */
	private static final int ADD = 1;
	private String mTimeZone;
	private String mDTStamp;
	private String mStartTime;
	private String mEndTime;
	private String mSubject;
	private String mAllDayEvent;
	private String mBody;
	private String mBusyStatus;
	private String mLocation;
	private String mSensitivity;
	private String mUID;
	private Integer mMeetingStatus;
	private String mOrganizerName;
	private String mOrganizerEmail;
	private String mReminder;		// One minute multiples
	private SyncAttendee mAttendee = new SyncAttendee();
	private SyncRecurrence mRecurrence = new SyncRecurrence();
	private ICalendarComplexItem mExceptions = new EventExceptions();

	/**
	 * Kept as a field so that handleEvent reads the same stream that parse opened.
	 */
	private XmlPullParser parser;

	public EventXmlHelp() {
	}

	/**
	 * Returns the UTF-8 document bytes. If the serializer throws IllegalArgumentException,
	 * IllegalStateException or IOException, the trace is printed and null is returned, so callers
	 * must handle null.
	 */
	public byte[] serializer(int state) {
		try {
			XmlSerializer serilizer = CalendarXml.createSerializer();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			serilizer.setOutput(output, null);
			serilizer.startDocument("UTF-8", null);
			serilizer.startTag(null, "Calendar");
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:TimeZone",
					mTimeZone);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:DTStamp",
					mDTStamp);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:StartTime",
					mStartTime);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:Subject",
					mSubject);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:UID", mUID);
			// Organizer details are sent only when state equals ADD (1); other states omit them.
			if (state == ADD) {
				CalendarXml.notPutEmptyValue(serilizer, "Calendar:Organizer_Name",
						mOrganizerName);
				CalendarXml.notPutEmptyValue(serilizer, "Calendar:Organizer_Email",
						mOrganizerEmail);
			}
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:Location",
					mLocation);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:EndTime", mEndTime);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:Body", mBody);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:Sensitivity",
					mSensitivity);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:BusyStatus",
					mBusyStatus);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:AllDayEvent",
					mAllDayEvent);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:Reminder_MinsBefore", mReminder);
			CalendarXml.notPutEmptyValue(serilizer, "Calendar:MeetingStatus",
					mMeetingStatus);
			// Recurrence and exceptions come after all scalar fields and before Calendar is
			// closed.
			mRecurrence.serialize(serilizer);
			mExceptions.serialize(serilizer, state);
			
			serilizer.endTag(null, "Calendar");
			serilizer.endDocument();
			serilizer.flush();
			byte[] body = output.toByteArray();
			System.out.println("send out :");
			CalendarXml.printXmlOutput(body);
			return body;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void putCategories(XmlSerializer serilizer)
			throws IllegalArgumentException, IllegalStateException, IOException {
	}

	private class SyncAttendee {
	}

	/**
	 * Scans forward to the Calendar start tag and lets handleEvent consume through its end tag.
	 * The next END_TAG or END_DOCUMENT then stops the loop.
	 */
	public void parse(byte[] msg) throws XmlPullParserException, IOException {
		System.out.println("received  :");
		CalendarXml.printXmlOutput(msg);
		boolean leave = false;
		int eventType;
		String name;
		parser = CalendarXml.createParser();
		parser.setInput(new ByteArrayInputStream(msg), null);
		do {
			eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if ("Calendar".equals(name)) {
					handleEvent();
				}
				break;
			case XmlPullParser.END_DOCUMENT:
			case XmlPullParser.END_TAG:
				leave = true;
				break;
			}
		} while (leave == false);
	}

	/**
	 * Reads the children of Calendar up to its closing tag. Errors are printed and thrown, so the
	 * caller of parse gets no partly read event from a malformed body.
	 */
	private void handleEvent() throws XmlPullParserException {
		int eventType;
		String name;
		boolean leave = false;
		try {
			do {
				eventType = parser.next();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if ("Calendar:TimeZone".equals(name)) {
						mTimeZone = parser.nextText();
					} else if ("Calendar:AllDayEvent".equals(name)) {
						mAllDayEvent = parser.nextText();
					} else if ("Calendar:Subject".equals(name)) {
						mSubject = parser.nextText();
					} else if ("Calendar:Attendees".equals(name)) {
						// attendees are not handled
						CalendarXml.bypassTag(parser);
					} else if ("Calendar:Body".equals(name)) {
						mBody = parser.nextText();
					} else if ("Calendar:Sensitivity".equals(name)) {
						mSensitivity = parser.nextText();
					} else if ("Calendar:BodyTruncated".equals(name)) {
						CalendarXml.bypassTag(parser);
					} else if ("Calendar:BusyStatus".equals(name)) {
						mBusyStatus = parser.nextText();
					} else if ("Calendar:Categories".equals(name)) {
						CalendarXml.bypassTag(parser);
					} else if ("Calendar:StartTime".equals(name)) {
						mStartTime = parser.nextText();
						// Logs the raw start and end text as received, before any parsing into
						// times.
						Log.d("mStartTime",mStartTime);
					} else if ("Calendar:EndTime".equals(name)) {
						mEndTime = parser.nextText();
						Log.d("mEndTime",mEndTime);
					} else if ("Calendar:Reminder_MinsBefore".equals(name)){
						mReminder = parser.nextText();
					}else if ("Calendar:Location".equals(name)) {
						mLocation = parser.nextText();
					} else if ("Calendar:UID".equals(name)) {
						mUID = parser.nextText();
					} else if ("Calendar:Recurrence".equals(name)) {
						// The recurrence subtree is read by mRecurrence, which the parser leaves
						// positioned past that subtree for this loop to continue.
						mRecurrence.parse(parser);
					} else if ("Calendar:Organizer_Name".equals(name)) {
						mOrganizerName = parser.nextText();
					} else if ("Calendar:Organizer_Email".equals(name)) {
						mOrganizerEmail = parser.nextText();
					} else if ("Calendar:MeetingStatus".equals(name)) {
						// A non-numeric value makes parseInt throw, which the generic catch below
						// passes on as an XmlPullParserException.
						mMeetingStatus = Integer.parseInt(parser.nextText());
					} else if ("Calendar:Exceptions".equals(name)) {
						// Handled as in EventExceptions.parse, which reads until the
						// Calendar:Exceptions end tag.
						mExceptions.parse(parser);
					} else if ("Calendar:DTStamp".equals(name)) {
						mDTStamp = parser.nextText();
					} else {
						CalendarXml.bypassTag(parser);
					}
					break;

				case XmlPullParser.END_DOCUMENT:
				case XmlPullParser.END_TAG:
					leave = true;
					break;

				}
			} while (leave == false);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new XmlPullParserException(e.toString(), parser, e);
		}
	}

	/**
	 * Builds outbound fields from a phone event. DTStamp is always the current time, and the start
	 * falls back to now. The end is taken from DtEnd, else from start plus Duration, else equals
	 * the start.
	 */
	public EventXmlHelp(EventStruct event) {

		Date date = new Date();
		long now = date.getTime();
		mDTStamp = CalendarDateTime.formatDateTime(now);
		long dtStart = now;
		if (event.getDtStart() != null) {
			dtStart = event.getDtStart();
		}

		long endTime = dtStart;
		if (event.getDtEnd() != null) {
			endTime = event.getDtEnd();
		} else if (event.getDuration() != null) {
			Dur dur = new Dur(event.getDuration());
			date = dur.getTime(new Date(dtStart));
			endTime = date.getTime();
		}

		mStartTime = CalendarDateTime.formatDateTime(dtStart);
		mEndTime = CalendarDateTime.formatDateTime(endTime);
		mTimeZone = event.getTimezone();
		mSubject = event.getTitle();
		// A null or false all-day flag both become "0"; only Boolean.TRUE gives "1".
		mAllDayEvent = (Boolean.TRUE.equals(event.getAllDay())) ? "1" : "0";
		mBody = event.getDescription();
		mBusyStatus = BusyStatusType.toServer(event.getTransparency());
		mLocation = event.getLocation();
		mSensitivity = SensitivityType.toServer(event.getVisibility());
		mUID = event.getUid();
		mReminder = ReminderType.toServer(event);
		mRecurrence.toServer(event);
		mExceptions.toServer(event);
	}

	/**
	 * Requires both mStartTime and mEndTime to have been read, because both are parsed and turned
	 * into Dates unconditionally. The duration is then derived from their difference, as in
	 * EventExceptions.toPhone.
	 */
	public EventStruct getEventStruct() {
		EventStruct eventStruct = new EventStruct();
		
		Long dtStart = null;
		Long dtEnd = null;
		
			dtStart = CalendarDateTime.parseDateTime(mStartTime);
			dtEnd = CalendarDateTime.parseDateTime(mEndTime);
			
			Date start = new Date(dtStart);
			Date end = new Date(dtEnd);
			Dur dur = new Dur(start, end);
			
			eventStruct.setDtStart(dtStart);
			eventStruct.setDtEnd(dtEnd);
			eventStruct.setDuration(dur.toString());
		
		eventStruct.setTimezone(mTimeZone);
		eventStruct.setAllDay(Convert.stringToBoolean(mAllDayEvent));
		eventStruct.setVisibility(SensitivityType.toPhone(mSensitivity));
		eventStruct
				.setTransparency(BusyStatusType.toPhone(mBusyStatus));
		if (mBody != null) {
			eventStruct.setDescription(mBody);
		}

		if (mLocation != null) {
			eventStruct.setLocation(mLocation);
		}

		if (mSubject != null) {
			eventStruct.setTitle(mSubject);
		}

		if (mUID != null) {
			eventStruct.setUid(mUID);
		}
		ReminderType.toPhone(mReminder,eventStruct);
		
		// Incoming events are always given status 0; only exceptions can carry the deleted status
		// 2.
		eventStruct.setStatus(0);
		
		
		// Recurrence is applied before exceptions, so the exception structs are added to an event
		// that already holds its recurrence data.
		mRecurrence.toPhone(eventStruct);
		mExceptions.toPhone(eventStruct);
		
		return eventStruct;
	}

	// Maps between phone visibility values and server sensitivity codes
	private static class SensitivityType {
		/**
		 * Maps phone visibility 0, 1, 2 and 3 to server codes "1", "3", "2" and "0". Any other
		 * value, or null, gives null, and serializer then receives a null sensitivity.
		 */
		static String toServer(Integer type) {
			if (type == null) {
				return null;
			}
			switch (type) {
			case 0:
				return "1";
			case 1:
				return "3";
			case 2:
				return "2";
			case 3:
				return "0";
			}
			return null;
		}

		/**
		 * Inverts toServer: "0", "3" and "2" map back to 3, 1 and 2, while "1" and any unknown
		 * text fall to 0. For example, visibility 0 goes out as "1" and comes back as 0.
		 */
		static Integer toPhone(String type) {
			if (type == null) {
				return null;
			}
			if ("0".equals(type)) {
				return 3;
			} else if ("2".equals(type)) {
				return 2;
			} else if ("3".equals(type)) {
				return 1;
			} else {
				return 0;
			}
		}

	}

}
