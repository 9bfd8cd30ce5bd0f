package oms.android.vdata.calendar;

import java.util.Date;

/**
 * An ISO 8601 duration as the DURATION column keeps it: P1D, PT1H30M, P2W, -PT15M. A week is
 * seven days and a day 24 hours; months and years are not used.
 */
public class Dur {

	private static final long MINUTE = 60;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	private long mSeconds;

	/**
	 * The time from start to end, negative when end comes first; milliseconds are dropped.
	 */
	public Dur(Date start, Date end) {
		mSeconds = (end.getTime() - start.getTime()) / 1000;
	}

	/**
	 * Reads each number with the letter after it; M counts minutes only after the T.
	 */
	public Dur(String value) {
		long number = 0;
		boolean time = false;
		for (char c : value.toCharArray()) {
			if (Character.isDigit(c)) {
				number = number * 10 + (c - '0');
				continue;
			}
			if (c == 'T') {
				time = true;
			} else if (c == 'W') {
				mSeconds += number * 7 * DAY;
			} else if (c == 'D') {
				mSeconds += number * DAY;
			} else if (c == 'H') {
				mSeconds += number * HOUR;
			} else if (c == 'M' && time) {
				mSeconds += number * MINUTE;
			} else if (c == 'S') {
				mSeconds += number;
			}
			number = 0;
		}
		if (value.startsWith("-")) {
			mSeconds = -mSeconds;
		}
	}

	/**
	 * The date this duration after start.
	 */
	public Date getTime(Date start) {
		return new Date(start.getTime() + mSeconds * 1000);
	}

	/**
	 * Days, then hours, minutes and seconds after a T; no time gives PT0S.
	 */
	@Override
	public String toString() {
		long rest = Math.abs(mSeconds);
		StringBuilder text = new StringBuilder(mSeconds < 0 ? "-P" : "P");
		if (rest >= DAY) {
			text.append(rest / DAY).append('D');
			rest %= DAY;
		}
		if (rest > 0 || mSeconds == 0) {
			text.append('T');
			if (rest >= HOUR) {
				text.append(rest / HOUR).append('H');
			}
			if (rest % HOUR >= MINUTE) {
				text.append(rest % HOUR / MINUTE).append('M');
			}
			if (rest % MINUTE > 0 || mSeconds == 0) {
				text.append(rest % MINUTE).append('S');
			}
		}
		return text.toString();
	}
}
