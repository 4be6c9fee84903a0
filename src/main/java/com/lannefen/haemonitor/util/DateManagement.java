package com.lannefen.haemonitor.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day bounds and the date formats the screens share, in the device's time zone and locale.
 */
public class DateManagement {

	public static Date getStartOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * The last millisecond of the day; null gives null.
	 */
	public static Date getEndOfDay(Date date) {
		if (date == null)
			return null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(getStartOfDay(date));
		cal.add(Calendar.DATE, 1);
		cal.add(Calendar.MILLISECOND, -1);
		return cal.getTime();
	}

	public static boolean isTheSameDay(Date date1, Date date2) {
		return getStartOfDay(date1).equals(getStartOfDay(date2));
	}

	/** Date and time, as the log screens show when a log started. */
	public static SimpleDateFormat getLogDateTimeFormatter() {
		return (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	}

	/** Date only, for the birth and diagnosis dates. */
	public static SimpleDateFormat getSettingsDateFormatter() {
		return (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM);
	}

	/** yyyy-MM-dd; null gives null. */
	public static String stringFromDate(Date date) {
		return date != null ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) : null;
	}
}
