/*
 * Static helpers for calendar events that turn epoch milliseconds into text and back, step dates
 * forward for repeating events, and open two SWT modal pickers. The text patterns used are
 * yyyy-MM-dd, HH:mm and the compact yyyyMMdd'T'HHmmss form with or without a trailing Z. The
 * pickers write their choice into a button's text. showDayCalendar writes "y-M-d" text, which it
 * and parseDateToLong read back, and showSecondCalendar writes "H:mm". Most arithmetic runs in the
 * JVM default time zone while a few methods pin UTC or GMT, so a value should be formatted with
 * the zone it was parsed in.
 */
package oms.ods.ui.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import oms.ods.language.LanguageManager;
import oms.ods.protocol.TextUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * This class is mainly used to deal with time, time has a lot of converted
 */
public class CalendarUtils {
	public static final boolean ACTION_DELETE_REPEAT_FOLLOWING = true;
	public static final boolean ACTION_UPDATE_REPEAT_FOLLOWING = false;
	/**
	 * 31*24*3600 is 2,678,400 and fits in an int; multiplying by 1000L then promotes the product
	 * to long, giving 2,678,400,000 without int overflow.
	 */
	public static final long MONTH_MILLS = 31*24*3600 * 1000L;
	public static final long WEEK_MILLS = 7*24*3600 * 1000L;
	public static final int WEEK_DAYS = 7;
	public static final long DAY_MILLS = 24 * 3600 * 1000L;

	// 获得选中提醒下标
	public static int getReminderIndex(int minutes) {
		// Defaults to 0 when no entry matches, which is also the index of the 0-minute entry. For
		// example, 45 gives 7 and 99 gives 0.
		int index = 0;
		for (int i = 0; i < reminderMinutes.length; i++) {
			// The loop does not stop at a hit, so if a value appeared twice the last index would
			// win.
			if (reminderMinutes[i] == minutes) {
				index = i;
			}
		}
		return index;
	}

	// 二次的日历面板
	public static void showSecondCalendar(final Button btn,
			final Composite container, int dateType) {
		final Shell dialog = new Shell(container.getShell(), SWT.APPLICATION_MODAL
				| SWT.DIALOG_TRIM);
		// Only the two DATE_TIME_* values give the dialog a title; any other dateType leaves it
		// untitled.
		if (dateType == DATE_TIME_START) { // 开始时间
			dialog.setText(LanguageManager.CALENDAR_START_TIME);
		} else if (dateType == DATE_TIME_END) { // 结束时间
			dialog.setText(LanguageManager.CALENDAR_END_TIME);
		}

		GridLayout layout = new GridLayout(1, true);
		layout.marginLeft = 15;
		layout.marginRight = 15;
		dialog.setLayout(layout);
		Rectangle r = btn.getBounds();
		dialog.setLocation(r.x + r.width, r.y);

		final DateTime time = new DateTime(dialog, SWT.TIME | SWT.SHORT);
		// The button text is expected as "H:mm", the same shape the OK handler writes. Text with
		// no colon throws at dateAndTime[1], and non-digits throw from parseInt.
		if (!TextUtils.isEmpty(btn.getText())) {
			String[] dateAndTime = btn.getText().split(":");
			final String hour = dateAndTime[0];
			final String minutes = dateAndTime[1];
			time.setTime(Integer.parseInt(hour), Integer.parseInt(minutes), 0);
		}

		final Button ok = new Button(dialog, SWT.PUSH);
		ok.setText(LanguageManager.CALENDAR_OK);
		ok.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		ok.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Hours are left unpadded while minutes are padded. For example, 9 and 5 become
				// "9:05", which the split above can read back.
				String startDate = time.getHours() + ":"
						+ (time.getMinutes() < 10 ? "0" : "")
						+ time.getMinutes();
				btn.setText(startDate);
				dialog.close();
			}
		});

		// This position replaces the one set from the button bounds. It is derived from the
		// display client area and the parent's size, and it is computed before pack, so the
		// dialog's own size does not enter it.
		dialog.setLocation(Display.getCurrent().getClientArea().width / 2
				- container.getShell().getSize().x / 2, Display.getCurrent()
				.getClientArea().height / 2 - container.getSize().y / 2);
		dialog.setDefaultButton(ok);
		dialog.pack();
		// Shell.open returns without running an event loop, so the chosen value arrives later
		// through the OK listener rather than as a return value.
		dialog.open();
	}

	// 二次的日历面板
	public static void showDayCalendar(final Button btn,
			final Composite container, final Calendar mCalendar, final Button affectBtn, int dateType) {
		final Shell dialog = new Shell(container.getShell(), SWT.APPLICATION_MODAL
				| SWT.DIALOG_TRIM);
		if (dateType == DATE_TIME_START) { // 开始时间
			dialog.setText(LanguageManager.CALENDAR_START_TIME);
		} else if (dateType == DATE_TIME_END) { // 结束时间
			dialog.setText(LanguageManager.CALENDAR_END_TIME);
		}
		dialog.setLayout(new GridLayout(1, false));
		Rectangle r = btn.getBounds();
		dialog.setLocation(r.x + r.width, r.y);

		final DateTime calendar = new DateTime(dialog, SWT.BORDER | SWT.CALENDAR);
		String btnText = btn.getText();
		if (!TextUtils.isEmpty(btnText)) {
			// Reads "y-M-d" text. The month is reduced by one because SWT DateTime months are
			// 0-based.
			String[] day = btnText.split("-");
			calendar.setDate(Integer.parseInt(day[0]),
					Integer.parseInt(day[1]) - 1, Integer.parseInt(day[2]));
		}

		final Button ok = new Button(dialog, SWT.PUSH);
		ok.setText(LanguageManager.CALENDAR_OK);
		ok.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		ok.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Writes an unpadded date such as "2014-8-5", matching the split above so the
				// picker can be reopened on the same value.
				String startDate = calendar.getYear() + "-"
						+ (calendar.getMonth() + 1) + "-" + calendar.getDay();
				btn.setText(startDate);
				dialog.close();
				if(mCalendar != null) {
					// Appending " 00:00" yields local midnight of the picked day, since lenient
					// SimpleDateFormat parsing accepts single-digit month and day. A parse failure
					// returns 0, which would set mCalendar to the epoch.
					long dayTime = parseDateToLong(startDate + " 00:00");
					mCalendar.setTimeInMillis(dayTime);
				}
				
				// The same date text is copied to a second button when one is given.
				if(affectBtn != null) {
					affectBtn.setText(startDate);
				}
			}
		});

		dialog.setLocation(Display.getCurrent().getClientArea().width / 2
				- container.getShell().getSize().x / 2, Display.getCurrent()
				.getClientArea().height / 2 - container.getSize().y / 2);
		dialog.setDefaultButton(ok);
		dialog.pack();
		dialog.open();
	}

	// 获取指定格式
	public static String getDayTime(long time, String formatStr) {
		SimpleDateFormat sdfDay = new SimpleDateFormat(formatStr);
		// Passing 0 formats the current moment instead of the epoch.
		if (time == 0) {
			time = new Date().getTime();
		}
		return sdfDay.format(new Date(time));
	}

	// 显示为 时间
	public static String getEventShowTime(long time) {
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		c.setTimeInMillis(time);
		// Both parts are zero-padded, so 9:05 becomes "09:05"; this differs from the unpadded hour
		// written by showSecondCalendar.
		String hs = c.get(Calendar.HOUR_OF_DAY) < 10 ? "0"
				+ c.get(Calendar.HOUR_OF_DAY) : c
				.get(Calendar.HOUR_OF_DAY) + "";
		String ms = c.get(Calendar.MINUTE) < 10 ? "0" + c.get(Calendar.MINUTE)
				: c.get(Calendar.MINUTE) + "";
		return hs + ":" + ms;
	}

	/**
	 * Returns dateTime unchanged; action and eventType are not read.
	 */
	public static long dateAction(long dateTime, int action, int eventType) {
		return dateTime;
	}

	public static final String TIME_FORMAT_Y_M_D = "yyyy-MM-dd";
	public static final String TIME_FORMAT_H_M = "HH:mm";

	public static String longToAllDayEndTime(long time) {
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		c.setTimeInMillis(time);
		// An all-day event ends at the start of the day after its last day.
		c.add(Calendar.DAY_OF_MONTH, -1);
		// The result is unpadded. For example, an end stamp of 2014-08-22 00:00 local gives
		// "2014-8-21".
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-"
				+ c.get(Calendar.DAY_OF_MONTH);
	}

	public static String getAlldayTime(String date, boolean alldaySelected) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat(CalendarUtils.TIME_FORMAT_Y_M_D);
		try {
			Date dateTime = sdf.parse(date);
			calendar.setTime(dateTime);
			// Setting DAY_OF_MONTH to one less or one more relies on lenient rollover. For
			// example, "2014-03-01" with true sets day 0 and becomes "2014-02-28".
			if (alldaySelected) {
				calendar.set(Calendar.DAY_OF_MONTH,
						calendar.get(Calendar.DAY_OF_MONTH) - 1);
				return sdf.format(calendar.getTime());
			} else {
				calendar.set(Calendar.DAY_OF_MONTH,
						calendar.get(Calendar.DAY_OF_MONTH) + 1);
				return sdf.format(calendar.getTime());
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Reached only after a parse failure, so callers get "" instead of a date.
		return "";
	}

	/**
	 * Values are minutes; the last three are 1440 (one day), 2880 (two days) and 10080 (seven
	 * days). getReminderIndex maps a minute count back to its position here.
	 */
	public static final int[] reminderMinutes = { 0, 5, 10, 15, 20, 25, 30,
			45, 60, 120, 180, 720, 1440, 2880, 10080 };
	public static final int DATE_TIME_START = 0;
	public static final int DATE_TIME_END = 1;
	// 时间和星期
	public static final String[] weekDay = { LanguageManager.CALENDAR_SUNDAY,
			LanguageManager.CALENDAR_MONDAY, LanguageManager.CALENDAR_TUESDAY,
			LanguageManager.CALENDAR_WEDNESDAY,
			LanguageManager.CALENDAR_THURSDAY, LanguageManager.CALENDAR_FRIDAY,
			LanguageManager.CALENDAR_SATURDAY };

	/**
	 * Five ordinal labels: index 0 to 4 corresponds to DAY_OF_WEEK_IN_MONTH 1 to 5, and
	 * getNextMonthDayByWeek treats 5 as the last such weekday.
	 */
	public static final String[] dayOfWeekInMonth = { LanguageManager.CALENDAR_FIRST,
		LanguageManager.CALENDAR_SECOND, LanguageManager.CALENDAR_THIRD,
		LanguageManager.CALENDAR_FOURTH,
		LanguageManager.CALENDAR_FIFTH };
	
	/**
	 * Twelve labels whose index 0 to 11 matches Calendar.MONTH.
	 */
	public static final String[] month = { LanguageManager.CALENDAR_JUN, LanguageManager.CALENDAR_FEB,
			LanguageManager.CALENDAR_MAR, LanguageManager.CALENDAR_APIR,
			LanguageManager.CALENDAR_MAY, LanguageManager.CALENDAR_JUNE,
			LanguageManager.CALENDAR_JUL,LanguageManager.CALENDAR_AUG,
			LanguageManager.CALENDAR_SEP, LanguageManager.CALENDAR_OCT,
			LanguageManager.CALENDAR_NOV, LanguageManager.CALENDAR_DEC };

	public static final int NEXT = 1;
	public static final int FORWARD = 2;
	public static final int IS_END_TIME = 1;
	public static final int IS_START_TIME = 2;
	public static final int IS_CREATE = 1;
	public static final int IS_EDIT = 2;
	/**
	 * The eight labels line up by position with the values DOES_NOT_REPEAT (0) through
	 * REPEATS_CUSTOM (7) below.
	 */
	public static final String[] REPEAT = { LanguageManager.CALENDAR_UTILS_NOT_REPEAT, LanguageManager.CALENDAR_UTILS_DAILY,
			LanguageManager.CALENDAR_UTILS_WORKDAY, LanguageManager.CALENDAR_UTILS_WEEKDAY,
			LanguageManager.CALENDAR_UTILS_MONTH_ON_DAY_COUNT, LanguageManager.CALENDAR_UTILS_MONTH_ON_DAY,
			LanguageManager.CALENDAR_UTILS_YEARLY, LanguageManager.CALENDAR_UTILS_CUSTOM };


	// Default select
	public static final int DOES_NOT_REPEAT = 0;
	public static final int REPEATS_DAILY = 1;
	public static final int REPEATS_EVERY_WEEKDAY = 2;
	public static final int REPEATS_WEEKLY_ON_DAY = 3;
	public static final int REPEATS_MONTHLY_ON_DAY_COUNT = 4;
	public static final int REPEATS_MONTHLY_ON_DAY = 5;
	public static final int REPEATS_YEARLY = 6;
	public static final int REPEATS_CUSTOM = 7;
	public static final int OPERATION_START = 0;
	public static final int OPRATION_CANCELED = -1;

	// Operation after recurring events
	public static final int CURRENT_EVENT = 1;
	public static final int THIS_AND_FUTURE_EVENTS = 2;
	public static final int ALL_EVENTS = 3;
	
	public static final long HOUR_MILLIS = 3600000L;
    public static final long MINUTE_MILLIS = 60 * 1000L;
    public static final long SECOND_MILLIS = 1000L;
    /**
     * Equal to HOUR_MILLIS, 3,600,000.
     */
    public  static final int MILLI_SECONDS = 3600000;

	public static long UtcLongToLocalLong(long time) {
		TimeZone tz = TimeZone.getDefault();
		// The default zone's offset is looked up at the given instant. At +8 hours, for example,
		// 28,800,000 ms is subtracted. Near a daylight-saving change the offset looked up here and
		// in LocalLongToUtcLong can differ, so the two are not exact inverses there.
		return time - tz.getOffset(time);
	}
	
	public static long LocalLongToUtcLong(long time) {
		
		TimeZone tz = TimeZone.getDefault();
		return time + tz.getOffset(time);
	}

	/**
	 * 2014-08-21 yyyy-MM-dd 时间
	 * 
	 * @param date
	 */
	public static long parseDayToLong(String date) {
		
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_Y_M_D);
		// Parsing in GMT makes the result the UTC midnight of that date. For example, "1970-01-02"
		// gives 86,400,000. A failure returns 0, indistinguishable from "1970-01-01".
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			Date d = sdf.parse(date);
			return d.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * 2014-08-21 yyyy-MM-dd UTC时间
	 * 
	 * @param date
	 */
	public static long parseAllDayToLongUtc(String date) {
		
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_Y_M_D);
		// "UTC" and "GMT" both have zero offset, so this gives the same values as parseDayToLong.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date d = sdf.parse(date);
			return d.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}


	// 讲时间转换为 yyyy-MM-dd
	public static String formatLongToDate(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_Y_M_D);
		// Formats in the default zone. A GMT midnight from parseDayToLong therefore shows the
		// previous date in zones west of UTC; for example, "2014-08-21" formats as 2014-08-20 at
		// UTC-5.
		return sdf.format(new Date(time));
	}

	/**
	 * 2014-08-21 13:13 时间
	 * 
	 * @param date
	 */
	public static long parseDateToLong(String date) {
		// Parses in the default zone and returns 0 on failure. showDayCalendar feeds it unpadded
		// dates such as "2014-8-5 00:00".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			Date d = sdf.parse(date);
			return d.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 每天开始时间（处理每日事件循环）
	 * 
	 * @param timeinMillis
	 *            每个事件开始时间戳
	 */
	public static long getCurrentStartTime(long timeinMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeinMillis);
		// Truncating all four fields gives local midnight of the same day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTimeInMillis();
	}

	/**
	 * 每一个月的每一天（月循环）
	 * */
	public static int getMonthDay(long timeinMillis) {
		Calendar calendar = Calendar.getInstance();
		// Both branches return the same field; a non-positive time leaves the calendar at the
		// current moment, so today's day is returned.
		if (timeinMillis > 0) { // 如果是创建的话，没有确定开始时间
			calendar.setTimeInMillis(timeinMillis);

			return calendar.get(Calendar.DAY_OF_MONTH);
		} else {
			return calendar.get(Calendar.DAY_OF_MONTH);
		}
	}

	/**
	 * 每周的星期几（按星期循环）
	 * */
	public static int getWeekDay(long timeinMillis) {
		Calendar calendar = Calendar.getInstance();
		if (timeinMillis > 0) { // 如果是创建的话，没有确定开始时间
			calendar.setTimeInMillis(timeinMillis);

			// The result follows Calendar numbering, SUNDAY 1 through SATURDAY 7.
			return calendar.get(Calendar.DAY_OF_WEEK);
		} else {
			return calendar.get(Calendar.DAY_OF_WEEK);
		}
	}

	/**
	 * 00:00 时间为0
	 */
	public static boolean timeIsZero(String str) {
		return "00:00".equals(str);
	}
	
	/**
	 * 同一天每月循环（每个月和开始月对比间隔）
	 */
	public static long getNextMonthDay(long start, int interval) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(start);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH);
		// Months past 11 roll into the next year; for example, November (10) plus 3 gives February
		// of the following year. A day the new month lacks rolls forward when computed: 2014-01-31
		// plus 1 becomes Feb 31, which normalizes to Mar 3.
		c.set(Calendar.MONTH, month + interval);
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(c.getTimeInMillis());
		// Re-applying the original day to that rolled date gives, in the example above, Mar 31, so
		// the result lands past February.
		c1.set(Calendar.DAY_OF_MONTH, day);
		return c1.getTimeInMillis();
	}

	/**
	 * 同一天，不同月，第几周/第几天，获得 下月事件的时间戳
	 * 
	 * @param start
	 *            事件开始时间
	 * @param dayOfWeekInMonth
	 *            事件月周
	 * */
	public static long getNextMonthDayByWeek(long start, int dayOfWeekInMonth) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(start);
		int month = c.get(Calendar.MONTH); 
		if(dayOfWeekInMonth == 5) {
			// In Calendar, a negative DAY_OF_WEEK_IN_MONTH counts back from the month's end, so
			// the fifth occurrence becomes the last one.
			dayOfWeekInMonth = -1;
		}
		// 获得开始时间 每个月的周几
		int dayOfweek = c.get(Calendar.DAY_OF_WEEK);
		c.set(Calendar.MONTH, month + 1);
		c.set(Calendar.DAY_OF_WEEK, dayOfweek);
		// Setting the weekday and its ordinal after the month makes Calendar resolve the date from
		// those fields. For example, Tuesday 2014-08-19 with 3 gives the third Tuesday of
		// September, 2014-09-16, at the same time of day.
		c.set(Calendar.DAY_OF_WEEK_IN_MONTH, dayOfWeekInMonth);
		return c.getTimeInMillis();

	}


	/**
	 * 获取那个月的第几个周几
	 * */
	public static int getDayOfWeekInMonth(long start) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(start);
		// For example, 2014-08-19 is the third Tuesday of its month and gives 3; days 29 to 31
		// always give 5.
		return c.get(Calendar.DAY_OF_WEEK_IN_MONTH);
	}

	
	/**
	 * 每年事件开始时间（处理每年事件循环）
	 * 
	 * @param start
	 *            每个事件周期开始时间戳
	 */
	public static long getNextYearDay(long start) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(start);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH); // 0-11
		int day = c.get(Calendar.DAY_OF_MONTH); // 1-31
		long nextYearTime = 0;
		// 判断下一次循环时间是否是闰年
		if (month == 1 && day == 29) {
			c.set(Calendar.YEAR, year + 4);
			nextYearTime = c.getTimeInMillis();
		} else {
			c.set(Calendar.YEAR, year + 1);
			nextYearTime = c.getTimeInMillis();
		}
		return nextYearTime;
	}

	/**
	 * 判断下一次循环时间是否是多年之后
	 * 
	 * @param originalTime
	 *            原始事件开始时间
	 * @param currentTime
	 *            当前操作的日历日期
	 */
	public static boolean isNextYearDay(long originalTime, long currentTime) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(originalTime);
		int day = c.get(Calendar.DAY_OF_MONTH); // 1-31
		int month = c.get(Calendar.MONTH); // 0-11
		c.setTimeInMillis(currentTime);
		int currentDay = c.get(Calendar.DAY_OF_MONTH); // 1-31
		int currentMonth = c.get(Calendar.MONTH) ; // 0-11
		// Only month and day are compared, in the default zone; year and time of day are ignored.
		if(currentDay == day && currentMonth == month) {
			return true;
		}
		return false;
	}
	
	

	/**
	 * 是否是每周“工作日”事件，
	 * 
	 * @param start
	 *            每周事件开始时间戳
	 */
	public static boolean isWeekdayEvent(long start) {
		// getWeekDay treats a non-positive start as today.
		int day = getWeekDay(start);
		if (day == Calendar.SUNDAY || day == Calendar.SATURDAY) {
			return false;
		}
		return true;
	}

	public static long parseDateToUTC(String t) {
		if (TextUtils.isEmpty(t)) {
			return 0;
		}
		// Fifteen characters is the Z-less form, for example "20140821T131300"; adding Z lets one
		// UTC pattern parse both forms.
		if (t.length() == 15) {
			t += 'Z';
		}

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyyMMdd'T'HHmmss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date d = sdf.parse(t);
			return d.getTime();
		} catch (ParseException e) {
			return 0;
		}

		
	}
	public static String formatDateToUTC(long time, boolean isDel) {
		SimpleDateFormat sdf = null;
		// With isDel, the time is written in UTC with a Z suffix, for example "19700101T000000Z"
		// for 0. Otherwise it is written in the default zone with no suffix.
		if (isDel) {
			sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		} else {
			sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		}
		Date d = new Date(time);
		return sdf.format(d);
	}
	
	public static long getCurrentTimeValue() {
		Calendar c = Calendar.getInstance();
		long hourMillis = (c.get(Calendar.HOUR_OF_DAY)) * HOUR_MILLIS;
		long minuteMillis = c.get(Calendar.MINUTE) * MINUTE_MILLIS;
		long secondMillis = c.get(Calendar.SECOND) * SECOND_MILLIS;
		// Milliseconds since local midnight, ignoring the current millisecond. For example,
		// 13:05:30 gives 46,800,000 + 300,000 + 30,000 = 47,130,000.
		return hourMillis + minuteMillis + secondMillis;
	}

	/**
	 * 获取当前日历的时间
	 * */
	public static Calendar getCurrentCalendar(long currentTime) {
		Calendar c = Calendar.getInstance();
		// A non-positive time keeps the current moment.
		if(currentTime > 0) {
			c.setTimeInMillis(currentTime);
		}
		return c;
	}

	public static long removeSecond(long dateStartTime) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dateStartTime);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
		
	}

	
	/**
	 * 每周开始时间（每周事件循环）
	 * */
	public static long getStartDayOfWeek(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// Calendar picks this Monday within the week that holds the time, and week boundaries
		// follow the default locale. With weeks starting on Sunday, a Sunday input yields the
		// following Monday.
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	
	/**
	 * 每个月的开始时间
	 * */
	public static long getStartDayOfMonth(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * 讲时间格式化 yyyyMMdd'T'HHmmss'Z'
	 * 
	 * @param time
	 */
	public static String formatDate(long time) {
		Date d = new Date(time);
		// Same output as formatDateToUTC(time, true).
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(d);
	}

	/**
	 * 获取 开始时间 下几天事件的UTC时间
	 * */
	public static long getNextDay(long time, int i) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Lenient rollover carries into the next month; for example, Aug 30 plus 5 becomes Sep 4.
		// Local wall-clock time is kept, so across a daylight-saving change the gap is not
		// i*DAY_MILLS.
		c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + i);
		return c.getTimeInMillis();
	}

	/**
	 * 获取 开始时间 之前几天事件的UTC时间
	 * */
	public static long getPreDay(long time, int i) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Subtracting past day 1 rolls back into the previous month.
		c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - i);
		return c.getTimeInMillis();
	}

	/**
	 * 获取 开始时间 下i周事件的UTC时间
	 * */
	public static long getNextWeekDay(long time, int i) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + i * 7);
		return c.getTimeInMillis();
	}


	public static boolean isToday(long start, long end, long currentTime) {
		int fday = CalendarUtils.getDay(start);
		// Stepping back one second makes an end of exactly 00:00 count toward the previous day.
		int lday = CalendarUtils.getDay(end - SECOND_MILLIS);
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(currentTime);
		int currentDay = c.get(Calendar.DAY_OF_MONTH);
		
		// 判断 需要绘制的天数 是否在 该事件内
		// 应该判断当前的天数 是落在那天
		if (fday <= currentDay && lday >= currentDay) {
			return true;
		}
		return false;
	}

	public static int getDay(long time) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(time);
		return c.get(Calendar.DAY_OF_MONTH);
	}
	
	// 讲时间转换为 yyyy-MM-dd HH:mm
	public static String formatDateTime(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return sdf.format(new Date(time));
	}

	// 讲时间转换为 yyyy-MM-dd
	public static String getDayTime(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(new Date(time));
	}
	
	/**
	 * 对于 全天的事件，获取当前操作日期的事件
	 * 
	 * @param date
	 *            事件日期，时分秒取当前时间
	 */
	public static long getCurrentMillils(Date date) {
		Calendar c = Calendar.getInstance();
		
		Calendar c1 = Calendar.getInstance();
		// The calendar date comes from the argument while hour, minute, second and millisecond
		// come from now.
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, c1.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.SECOND, c1.get(Calendar.SECOND));
		c.set(Calendar.MILLISECOND, c1.get(Calendar.MILLISECOND));
		c.set(Calendar.MINUTE, c1.get(Calendar.MINUTE));
		return c.getTimeInMillis();
	}

	public static Date getAllDayEventTime(Date time) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(time);
		// The day is read in UTC, then applied to a default-zone calendar at midnight. At UTC-5,
		// for example, UTC 2014-08-21 00:00 is local Aug 20 19:00, and the result is local Aug 21
		// 00:00.
		int day = c.get(Calendar.DAY_OF_MONTH);
		Calendar c1 = Calendar.getInstance();
		c1.setTime(time);
		c1.set(Calendar.DAY_OF_MONTH, day);
		c1.set(Calendar.HOUR_OF_DAY, 0);
		c1.set(Calendar.MINUTE, 0);
		c1.set(Calendar.SECOND, 0);
		c1.set(Calendar.MILLISECOND, 0);
		return c1.getTime();
	}

	/**
	 * 判断事件是不是在同一天 比如 后面的时间为次日00:00的时候，看作属于同样一天
	 */
	public static boolean isInOneDay(long dateDtStartTime, long dateDtendTime, TimeZone tz) {
		if (dateDtendTime < dateDtStartTime || tz == null) {
			return false;
		}

		Calendar stCal, endCal;
		stCal = Calendar.getInstance(tz);
		endCal = Calendar.getInstance(tz);
		stCal.setTimeInMillis(dateDtStartTime);
		endCal.setTimeInMillis(dateDtendTime);

		if (stCal.get(Calendar.YEAR) != endCal.get(Calendar.YEAR)) {
			return false;
		}

		if (stCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)) {
			return true;
		}

		// A next-day end at exactly midnight counts as the same day. For example, 09:00 to the
		// next day's 00:00 gives true, while 00:00:01 gives false.
		if (endCal.get(Calendar.DAY_OF_YEAR) == stCal
				.get(Calendar.DAY_OF_YEAR) + 1
				&& endCal.get(Calendar.HOUR_OF_DAY) == 0
				&& endCal.get(Calendar.MINUTE) == 0
				&& endCal.get(Calendar.SECOND) == 0
				&& endCal.get(Calendar.MILLISECOND) == 0) {
			return true;
		}

		return false;
	}
	
	
	public static long getCurrentWeekStartTime(long timeinMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeinMillis);
		// The Sunday is chosen within the locale's week, so in a week starting on Monday the
		// result is the Sunday at that week's end.
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTimeInMillis();
	}
	
	/**
	 * 将服务器接收到的until字段转变为时间戳，根据是全天事件 还是 不是全天事件
	 * 不是全天的时间设定与服务器timezone一致
	 * 而全天事件UTC时间设定
	 * */
	public static long parseUntilDateString(String t , String timezone, boolean isAllDay) {
		if (TextUtils.isEmpty(t)) {
			return 0;
		}
		
		try {
			// 以Z 为结尾的为UTC时间
			if(t.endsWith("Z"))
			{
				// The pattern treats Z as a literal, so without setting a zone this branch parses
				// the text in the default zone.
				if(isAllDay)
				{
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMdd'T'HHmmss'Z'");
					Date d = sdf.parse(t);
					return d.getTime();
				}
				else
				{
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMdd'T'HHmmss'Z'");
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date d = sdf.parse(t);
					
					// The UTC instant moves back one day and forward one second. For example,
					// "20140822T000000Z" gives 2014-08-21 00:00:01 UTC.
					return d.getTime() - DAY_MILLS + SECOND_MILLIS;
				}
			}
			else
			{
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyyMMdd'T'HHmmss");
				TimeZone tz = null;
				if (timezone != null) {
					// TimeZone.getTimeZone returns GMT for an unknown id.
					tz = TimeZone.getTimeZone(timezone);
				} else {
					tz = TimeZone.getDefault();
				}

				sdf.setTimeZone(tz);
				Date d = sdf.parse(t); 

				// One second is added to the parsed local time; empty text and parse failures both
				// yield 0.
				return d.getTime() + SECOND_MILLIS;
			}
			
			
		} catch (ParseException e) {
			return 0;
		}

		
	}

}
