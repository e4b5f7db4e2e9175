package com.belnovan.android.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date text in the device locale. A Calendar is shown in its own time zone, a millisecond date in
 * the device time zone.
 */
public class DateGMT {

	/**
	 * Day, month name and year, for example "5 March 2014".
	 */
	private static final String PATTERN_DEFAULT = "d MMMM yyyy";

	public static String dateDisplay(Calendar date) {
		return dateDisplay(date, PATTERN_DEFAULT);
	}

	public static String dateDisplay(Calendar date, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(date.getTimeZone());
		return sdf.format(date.getTime());
	}

	public static String dateDisplay(long date, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(date));
	}
}
