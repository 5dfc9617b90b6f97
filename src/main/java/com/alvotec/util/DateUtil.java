package com.alvotec.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates as text, in the local time zone.
 */
public class DateUtil {
	private static final String DATE = "yyyy-MM-dd";
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	/** The current date and time, "yyyy-MM-dd HH:mm:ss". */
	public static String now() {
		return formatDateTime(new Date());
	}

	/** "yyyy-MM-dd", with " HH:mm:ss" when the time of day is not midnight; null gives "". */
	public static String format(Date date) {
		if (date == null) return "";
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
				&& c.get(Calendar.SECOND) == 0;
		return formatDate(date, midnight ? DATE : DATE_TIME);
	}

	public static String formatDateTime(Date date) {
		return formatDate(date, DATE_TIME);
	}

	public static String formatDate(Date date, String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}

	/** null when the text does not match the pattern */
	public static Date parseDate(String text, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(false);
		try {
			return f.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
