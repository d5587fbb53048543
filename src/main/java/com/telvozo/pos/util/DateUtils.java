/*
 * Formats a Date's month and year as display text, with a new formatter per call.
 */
package com.telvozo.pos.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/** @return the French month name, capitalised: "Mars" */
	public static String formatMonth(Date date) {
		String month = new SimpleDateFormat("MMMM", Locale.FRENCH).format(date);
		// The French formatter gives lower-case names, so only the first letter is raised.
		return month.substring(0, 1).toUpperCase(Locale.FRENCH) + month.substring(1);
	}

	public static String formatYear(Date date) {
		// Uses the default locale and time zone.
		return new SimpleDateFormat("yyyy").format(date);
	}
}
