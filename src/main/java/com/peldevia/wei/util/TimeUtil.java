package com.peldevia.wei.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times in the server's created_at form, "yyyy-MM-dd HH:mm:ss" in UTC, which sorts as text.
 */
public class TimeUtil {

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	public static String getGMTTimestamp() {
		return format().format(new Date());
	}

	/**
	 * Epoch millis of a created_at text; 0 when it is missing or not in the server's form.
	 */
	public static long convertToLong(String createdAt) {
		if (createdAt == null) {
			return 0;
		}
		try {
			return format().parse(createdAt).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
