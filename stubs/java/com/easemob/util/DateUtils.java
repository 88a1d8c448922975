/*
 * Stand-in for the easemob util library's DateUtils that the app imports (com.easemob.util): only
 * getTimestampString, which MessageInfo uses to show a message's time.
 */
package com.easemob.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/**
	 * time is "yyyy-MM-dd HH:mm:ss": today gives "HH:mm", yesterday "昨天 HH:mm", any other day
	 * "MM-dd HH:mm". Text that does not parse comes back unchanged, null gives "".
	 */
	public static String getTimestampString(String time) {
		if (time == null) {
			return "";
		}
		Date date;
		try {
			SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			parser.setLenient(false);
			date = parser.parse(time.trim());
		} catch (ParseException e) {
			return time;
		}
		Calendar when = Calendar.getInstance();
		when.setTime(date);
		Calendar day = Calendar.getInstance();
		String hourMinute = new SimpleDateFormat("HH:mm", Locale.US).format(date);
		if (sameDay(when, day)) {
			return hourMinute;
		}
		day.add(Calendar.DAY_OF_YEAR, -1);
		if (sameDay(when, day)) {
			return "昨天 " + hourMinute;
		}
		return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(date);
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
