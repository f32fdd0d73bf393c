/*
 * Formats and parses the UTC timestamps the SDK exchanges, building a fresh UTC, US-locale
 * formatter per call because SimpleDateFormat keeps state and is not thread-safe. The server-time
 * variant shifts the device clock by the offset LocalStorage holds.
 */
package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.localstorage.LocalStorage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 text in UTC, such as "2026-12-15T23:42:01Z", for the dates the SDK stores and sends.
 */
public class DateUtils {

	private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final String ISO8601_FORMAT_WITH_ZONE = "yyyy-MM-dd'T'HH:mm:ssXXX";

	private DateUtils() {
	}

	private static SimpleDateFormat createFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static String dateToISO8601(Date date) {
		return date == null ? null : createFormat(ISO8601_FORMAT).format(date);
	}

	/**
	 * Reads UTC text and text with a zone offset. Returns null for null or unparseable text.
	 */
	public static Date dateFromISO8601(String text) {
		if (text == null) {
			return null;
		}
		try {
			return createFormat(ISO8601_FORMAT).parse(text);
		} catch (ParseException e) {
			try {
				// Text with an offset fails the first pattern's literal Z and is read here, so
				// 23:42:01+02:00 becomes 21:42:01 UTC.
				return createFormat(ISO8601_FORMAT_WITH_ZONE).parse(text);
			} catch (ParseException e2) {
				return null;
			}
		}
	}

	public static String currentDateStringInISO8601() {
		return dateToISO8601(new Date());
	}

	/**
	 * The device clock moved by LocalStorage's server time offset (local minus server).
	 */
	public static String getServerTimeString() {
		// Example: a device clock 5000 ms ahead of the server gives an offset of 5000, which is
		// subtracted back out.
		return dateToISO8601(new Date(System.currentTimeMillis() - LocalStorage.getInstance().getServerTimeOffset()));
	}
}
