package com.branolor.woxiao.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads and writes text dates in a SimpleDateFormat pattern, in the default time zone.
 */
public class DateUtils {

	/** The date that the text reads as in the pattern; text that does not read fails naming it. */
	public static Date getStringToDate(String date, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(date);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The text date written out again in the pattern. */
	public static String getDateToString(String date, String pattern) {
		return new SimpleDateFormat(pattern).format(getStringToDate(date, pattern));
	}
}
