/*
 * Formats and parses dates as UTC ISO 8601 text, local ISO 8601 text with a numeric offset, and
 * SQL-style UTC timestamps, and also shifts dates and counts whole days between them. The three
 * shared formatter instances are the only shared mutable state; each method that touches one is
 * synchronized on the class and sets that formatter's time zone before using it.
 */
package com.valrefen.network.freeway;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class FreewayDateUtil {

	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	public static final String DEFAULT_SQL_UTC = "1970-01-01 00:00:00";

	private FreewayDateUtil() {}

	/**
	 * Millisecond counts per unit, used in integer division against millisecond timestamps and
	 * zone offsets.
	 */
	private static final long SECONDS = 1000;
	private static final long MINUTES = SECONDS * 60;
	private static final long HOURS = MINUTES * 60;
	private static final long DAYS = HOURS * 24;

	public enum TimeType {
		DAYS, HOURS, MINUTES, SECONDS
	}

	/**
	 * These shared SimpleDateFormat instances are not thread-safe, so each method that uses them
	 * is synchronized; each method also resets their time zone before use.
	 */
	private static final DateFormat ISO_8601_DATE_FORMAT_UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	private static final DateFormat ISO_8601_DATE_FORMAT_LOCAL = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
	private static final DateFormat SQL_UTC_FORMATTER = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US);

	public static synchronized String formatDateToIso(final Date date) {
		final DateFormat df = ISO_8601_DATE_FORMAT_UTC;
		df.setTimeZone(UTC);
		return df.format(date);
	}

	public static synchronized String formatDateToLocalIso(final Date date) {
		final TimeZone tz = TimeZone.getDefault();
		final DateFormat df = ISO_8601_DATE_FORMAT_LOCAL;
		df.setTimeZone(tz);
		// The zone offset in milliseconds at this instant, so daylight time is included. For
		// +05:30, 19,800,000 / HOURS gives 5 and 19,800,000 / MINUTES gives 330, whose % 60 is 30,
		// yielding 05:30; for -03:30 the parts come out -3 and -30, and Math.abs strips both signs
		// so the sign is added once below.
		final int offset = tz.getOffset(date.getTime());
		final String offsetString = String.format(Locale.getDefault(), "%02d:%02d",
				Math.abs((offset / HOURS)), Math.abs((offset / MINUTES) % 60));

		return df.format(date) + (offset >= 0 ? "+" : "-") + offsetString;
	}

	public static synchronized Date parseIsoDateStringToDate(final String dateIsoString) throws ParseException {
		final DateFormat df = ISO_8601_DATE_FORMAT_UTC;
		df.setTimeZone(UTC);
		return df.parse(dateIsoString);
	}

	/**
	 * Not synchronized itself; formatSqlUtc does the locking.
	 */
	public static String sqlUtcNow() {
		return formatSqlUtc(new Date());
	}

	public static synchronized String formatSqlUtc(Date date) {
		final DateFormat df = SQL_UTC_FORMATTER;
		df.setTimeZone(UTC);
		return df.format(date);
	}

	public static synchronized Date parseSqlUtcDate(String sqlUtc) throws ParseException {
		final DateFormat df = SQL_UTC_FORMATTER;
		df.setTimeZone(UTC);
		return df.parse(sqlUtc);
	}

	/**
	 * A negative amount subtracts; for example DAYS with -2 moves the date two calendar days back
	 * in UTC.
	 */
	public static Date addSubtractTime(final Date currentDate, final int addAmount, final TimeType addType) {
		Calendar calendar = getUtcCalendar(currentDate);

		switch (addType) {
		case DAYS:
			calendar.add(Calendar.DATE, addAmount);
			break;
		case HOURS:
			calendar.add(Calendar.HOUR, addAmount);
			break;
		case MINUTES:
			calendar.add(Calendar.MINUTE, addAmount);
			break;
		case SECONDS:
			calendar.add(Calendar.SECOND, addAmount);
			break;
		}

		return calendar.getTime();
	}

	private static Calendar getUtcCalendar(final Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.setTimeZone(UTC);
		return calendar;
	}

	/**
	 * Truncates toward zero before taking the absolute value, so argument order does not matter
	 * and two dates 36 hours apart give 1.
	 */
	public static int daysBetween(Date start, Date end) {
		return (int) Math.abs((end.getTime() - start.getTime()) / DAYS);
	}
}
