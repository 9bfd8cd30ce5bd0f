package oms.android.vdata.calendar;

/**
 * One RRULE of iCalendar (RFC 5545) in the parts the suite uses: FREQ (daily to yearly), UNTIL,
 * COUNT, INTERVAL, BYDAY, BYMONTHDAY and BYMONTH. Parts it does not know are dropped by parse.
 */
public class EventRecurrence {

	public static final int DAILY = 4;
	public static final int WEEKLY = 5;
	public static final int MONTHLY = 6;
	public static final int YEARLY = 7;

	private static final String[] FREQ_NAMES = { "DAILY", "WEEKLY", "MONTHLY", "YEARLY" };
	private static final String[] DAY_NAMES = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

	public int freq;
	/** The last time allowed, as the rule writes it (20141231T235959Z); null for none. */
	public String until;
	/** The number of occurrences; 0 for no limit. */
	public int count;
	/** Every interval-th day, week, month or year; 0 and 1 both mean every one. */
	public int interval;
	/** Weekdays as Calendar.SUNDAY (1) to Calendar.SATURDAY (7); null for none. */
	public int[] byday;
	/** Beside each weekday: its place in the month (2 the second, -1 the last), 0 for every one. */
	public int[] bydayNum;
	public int[] bymonthday;
	/** Months 1 to 12. */
	public int[] bymonth;

	/**
	 * Reads a rule such as FREQ=MONTHLY;BYDAY=-1FR;UNTIL=20141231T000000Z into the fields.
	 */
	public void parse(String recur) {
		for (String part : recur.trim().split(";")) {
			int equals = part.indexOf('=');
			if (equals < 0) {
				continue;
			}
			String name = part.substring(0, equals).trim().toUpperCase();
			String value = part.substring(equals + 1).trim();
			if ("FREQ".equals(name)) {
				int index = indexOf(FREQ_NAMES, value.toUpperCase());
				freq = index < 0 ? 0 : index + DAILY;
			} else if ("UNTIL".equals(name)) {
				until = value;
			} else if ("COUNT".equals(name)) {
				count = Integer.parseInt(value);
			} else if ("INTERVAL".equals(name)) {
				interval = Integer.parseInt(value);
			} else if ("BYDAY".equals(name)) {
				String[] days = value.split(",");
				byday = new int[days.length];
				bydayNum = new int[days.length];
				for (int i = 0; i < days.length; i++) {
					String day = days[i].trim();
					int split = day.length() - 2;
					byday[i] = indexOf(DAY_NAMES, day.substring(split).toUpperCase()) + 1;
					String num = day.substring(0, split).replace("+", "");
					bydayNum[i] = num.length() > 0 ? Integer.parseInt(num) : 0;
				}
			} else if ("BYMONTHDAY".equals(name)) {
				bymonthday = parseList(value);
			} else if ("BYMONTH".equals(name)) {
				bymonth = parseList(value);
			}
		}
	}

	private static int indexOf(String[] names, String value) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	private static int[] parseList(String value) {
		String[] items = value.split(",");
		int[] list = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			list[i] = Integer.parseInt(items[i].trim());
		}
		return list;
	}

	/**
	 * The rule text, parts in a fixed order, e.g. FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE.
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("FREQ=");
		text.append(freq >= DAILY && freq <= YEARLY ? FREQ_NAMES[freq - DAILY] : "");
		if (until != null) {
			text.append(";UNTIL=").append(until);
		}
		if (count > 0) {
			text.append(";COUNT=").append(count);
		}
		if (interval > 1) {
			text.append(";INTERVAL=").append(interval);
		}
		if (byday != null) {
			text.append(";BYDAY=");
			for (int i = 0; i < byday.length; i++) {
				if (i > 0) {
					text.append(',');
				}
				if (bydayNum != null && bydayNum[i] != 0) {
					text.append(bydayNum[i]);
				}
				text.append(DAY_NAMES[byday[i] - 1]);
			}
		}
		appendList(text, ";BYMONTHDAY=", bymonthday);
		appendList(text, ";BYMONTH=", bymonth);
		return text.toString();
	}

	private static void appendList(StringBuilder text, String name, int[] list) {
		if (list == null) {
			return;
		}
		text.append(name);
		for (int i = 0; i < list.length; i++) {
			text.append(i > 0 ? "," : "").append(list[i]);
		}
	}
}
