/*
 * Holds the calendar data as plain objects with no parsing, checks or persistence of their own.
 * EventStruct keeps most fields as boxed Long, Boolean and Integer, so a field that was never set
 * reads as null rather than 0 or false. Its repeat data sits beside the rule text as parsed
 * EventRecurrence arrays and date arrays, and its exceptions nest as further EventStruct objects.
 * Every setter stores the given reference as it is, so arrays and lists stay shared with the
 * caller. Reminder and InstanceStruct are small value holders; InstanceStruct cannot be changed
 * after it is built.
 */
package oms.android.vdata.calendar;

import java.util.ArrayList;
import java.util.List;

/**
 * The calendar items the suite keeps: an event with its repeats and exceptions, a reminder of an
 * event, and one stored occurrence (instance) of an event.
 */
public class CalendarStruct {

	/**
	 * One event. Times are milliseconds; an exception is an event whose originalEventId names the
	 * repeating event it replaces one occurrence of, at exceptionStartTime.
	 */
	public static class EventStruct {
		/**
		 * The identifiers are primitives, so an event that never had them set reads 0 here, unlike
		 * the boxed fields below, which read null.
		 */
		private long mEventId;
		private int mInstanceId;
		private long mCalendarId;
		/**
		 * Stays 0 until setOriginalEventId is called; nothing here links it to mExceptionStartTime
		 * or checks that both are set together.
		 */
		private long mOriginalEventId;
		private long mSyncId;
		private String mTitle;
		private String mLocation;
		private String mDescription;
		/**
		 * Kept as text, unlike the millisecond date fields, so any arithmetic with mDtStart needs
		 * a conversion outside this class.
		 */
		private String mDuration;
		private String mTimezone;
		private String mUid;
		private String mCategories;
		/**
		 * Kept apart from mRrules: setting one never updates the other, so a caller that changes
		 * the rule must set both to keep them in step.
		 */
		private String mRruleStr;
		/**
		 * Boxed so that null means "not given"; unboxing a null into a long elsewhere throws
		 * NullPointerException.
		 */
		private Long mDtStart;
		private Long mDtEnd;
		private Long mDtLast;
		private Long mExceptionStartTime;
		/**
		 * null, TRUE and FALSE are three distinct states; a test such as getAllDay() on a null
		 * value throws when unboxed.
		 */
		private Boolean mAllDay;
		private Boolean mHasAlarm;
		private Integer mStatus;
		private Integer mTransparency;
		private Integer mVisibility;
		private Integer mMeetingStatus;
		private Integer mSelfAttendeeStatus;
		/**
		 * Stored by reference; changing the caller's array after setExdates also changes this
		 * event's dates.
		 */
		private long[] mExdates;
		private long[] mRdates;
		/**
		 * Each element is one parsed rule; EventRecurrence.toString, which
		 * Recurrence.createRecurrenceValue returns, turns it back into text such as
		 * FREQ=WEEKLY;INTERVAL=2.
		 */
		private EventRecurrence[] mRrules;
		private EventRecurrence[] mExrules;
		/**
		 * These lists stay null until a setter or an add method gives them a value, so callers
		 * must check for null before iterating.
		 */
		private List<Reminder> mReminderList;
		private List<String> mAttendeeList;
		private List<EventStruct> mExceptions;

		public long getEventId() {
			return mEventId;
		}

		public void setEventId(long eventId) {
			mEventId = eventId;
		}

		public int getInstanceId() {
			return mInstanceId;
		}

		public void setInstanceId(int instanceId) {
			mInstanceId = instanceId;
		}

		public long getCalendarId() {
			return mCalendarId;
		}

		public void setCalendarId(long calendarId) {
			mCalendarId = calendarId;
		}

		public long getOriginalEventId() {
			return mOriginalEventId;
		}

		public void setOriginalEventId(long originalEventId) {
			mOriginalEventId = originalEventId;
		}

		public long getSyncId() {
			return mSyncId;
		}

		public void setSyncId(long syncId) {
			mSyncId = syncId;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public String getLocation() {
			return mLocation;
		}

		public void setLocation(String location) {
			mLocation = location;
		}

		public String getDescription() {
			return mDescription;
		}

		public void setDescription(String description) {
			mDescription = description;
		}

		public String getDuration() {
			return mDuration;
		}

		public void setDuration(String duration) {
			mDuration = duration;
		}

		public String getTimezone() {
			return mTimezone;
		}

		public void setTimezone(String timezone) {
			mTimezone = timezone;
		}

		public String getUid() {
			return mUid;
		}

		public void setUid(String uid) {
			mUid = uid;
		}

		public String getCategories() {
			return mCategories;
		}

		public void setCategories(String categories) {
			mCategories = categories;
		}

		public String getRruleStr() {
			return mRruleStr;
		}

		public void setRruleStr(String rruleStr) {
			mRruleStr = rruleStr;
		}

		public Long getDtStart() {
			return mDtStart;
		}

		public void setDtStart(Long dtStart) {
			mDtStart = dtStart;
		}

		public Long getDtEnd() {
			return mDtEnd;
		}

		public void setDtEnd(Long dtEnd) {
			mDtEnd = dtEnd;
		}

		public Long getDtLast() {
			return mDtLast;
		}

		public void setDtLast(Long dtLast) {
			mDtLast = dtLast;
		}

		public Long getExceptionStartTime() {
			return mExceptionStartTime;
		}

		public void setExceptionStartTime(Long exceptionStartTime) {
			mExceptionStartTime = exceptionStartTime;
		}

		public Boolean getAllDay() {
			return mAllDay;
		}

		public void setAllDay(Boolean allDay) {
			mAllDay = allDay;
		}

		public Boolean getHasAlarm() {
			return mHasAlarm;
		}

		public void setHasAlarm(Boolean hasAlarm) {
			mHasAlarm = hasAlarm;
		}

		public Integer getStatus() {
			return mStatus;
		}

		public void setStatus(Integer status) {
			mStatus = status;
		}

		public Integer getTransparency() {
			return mTransparency;
		}

		public void setTransparency(Integer transparency) {
			mTransparency = transparency;
		}

		public Integer getVisibility() {
			return mVisibility;
		}

		public void setVisibility(Integer visibility) {
			mVisibility = visibility;
		}

		public Integer getMeetingStatus() {
			return mMeetingStatus;
		}

		public void setMeetingStatus(Integer meetingStatus) {
			mMeetingStatus = meetingStatus;
		}

		public Integer getSelfAttendeeStatus() {
			return mSelfAttendeeStatus;
		}

		public void setSelfAttendeeStatus(Integer selfAttendeeStatus) {
			mSelfAttendeeStatus = selfAttendeeStatus;
		}

		public long[] getExdates() {
			return mExdates;
		}

		public void setExdates(long[] exdates) {
			mExdates = exdates;
		}

		public long[] getRdates() {
			return mRdates;
		}

		public void setRdates(long[] rdates) {
			mRdates = rdates;
		}

		public EventRecurrence[] getRrules() {
			return mRrules;
		}

		public void setRrules(EventRecurrence[] rrules) {
			mRrules = rrules;
		}

		public EventRecurrence[] getExrules() {
			return mExrules;
		}

		public void setExrules(EventRecurrence[] exrules) {
			mExrules = exrules;
		}

		public List<Reminder> getReminderList() {
			return mReminderList;
		}

		public void setReminderList(List<Reminder> reminderList) {
			mReminderList = reminderList;
		}

		/**
		 * Creates an ArrayList only when none is held; a list passed to setReminderList is
		 * appended to directly, so an unmodifiable one makes add throw
		 * UnsupportedOperationException.
		 */
		public void addReminderList(Reminder reminder) {
			if (mReminderList == null) {
				mReminderList = new ArrayList<Reminder>();
			}
			mReminderList.add(reminder);
		}

		public List<String> getAttendeeList() {
			return mAttendeeList;
		}

		public void setAttendeeList(List<String> attendeeList) {
			mAttendeeList = attendeeList;
		}

		public List<EventStruct> getExceptions() {
			return mExceptions;
		}

		public void setExceptions(List<EventStruct> exceptions) {
			mExceptions = exceptions;
		}

		/**
		 * Same lazy creation as addReminderList. The added exception is a full EventStruct, so
		 * nothing stops it from holding exceptions of its own.
		 */
		public void addException(EventStruct exception) {
			if (mExceptions == null) {
				mExceptions = new ArrayList<EventStruct>();
			}
			mExceptions.add(exception);
		}
	}

	/**
	 * A reminder: its method (1 is an alert) and the minutes before the start.
	 */
	public static class Reminder {
		private int mMethod;
		private int mMinutes;

		/**
		 * Leaves both method and minutes at 0 until they are set.
		 */
		public Reminder() {
		}

		public Reminder(int method, int minutes) {
			mMethod = method;
			mMinutes = minutes;
		}

		public int getMinutes() {
			return mMinutes;
		}

		public void setMinutes(int minutes) {
			mMinutes = minutes;
		}
	}

	/**
	 * One occurrence of an event as stored in the Instances table.
	 */
	public static class InstanceStruct {
		/**
		 * Final fields make the instance immutable once built; the constructor does not check that
		 * begin comes before end.
		 */
		private final long mEventId;
		private final long mBegin;
		private final long mEnd;

		public InstanceStruct(long eventId, long begin, long end) {
			mEventId = eventId;
			mBegin = begin;
			mEnd = end;
		}

		public long getEventId() {
			return mEventId;
		}

		public long getBegin() {
			return mBegin;
		}

		public long getEnd() {
			return mEnd;
		}
	}
}
