package org.welnoro.util.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utils for working with dates. Get some start of day or to estimate other date related
 * matters.
 *
 */
public class DateUtils {

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in an int, but a multiple of it for a day
	 * index needs long arithmetic.
	 */
	public static final int MILLIS_OF_DAY = 24 * 60 * 60 * 1000;

	private static final TimeZone CONFERENCE_TIMEZONE = TimeZone.getTimeZone("CET");
	
	private static final String CONFERENCE_TIMEZONE_ID = "CET";

	private static final String FORMAT_DAY_LONG = "EEEE";
	private static final String FORMAT_DAY_SHORT = "EEE";
	private static final String FORMAT_HOUR_MINUTE_AMPM = "hh:mm a";

	/**
	 * Returns the start of each day from the day of startTime through the day of endTime, both
	 * included, in the conference time zone. An endTime one day earlier gives an empty array, and
	 * an endTime further back makes the array size negative.
	 */
	public static Long[] getStartOfDaysMillis(long startTime, long endTime) {

		final long startDay = getStartOfDayMillis(startTime);
		final long endDay = getStartOfDayMillis(endTime);

		// Starts two days apart give 2 * 86,400,000 / 86,400,000 + 1 = 3 entries. Rounding counts a
		// day of 23 or 25 hours, across a daylight-saving change, as one day.
		final Long[] startTimes = new Long[(int) Math.round((endDay - startDay) / (double) MILLIS_OF_DAY) + 1];

		for (int i = 0; i < startTimes.length; i++) {
			// The cast to long comes before the multiply. In int, 86,400,000 * 25 = 2,160,000,000
			// would already overflow. Noon of each day goes back to its own midnight, which a
			// daylight-saving change moves by an hour.
			startTimes[i] = getStartOfDayMillis(startDay + ((long) MILLIS_OF_DAY * i) + MILLIS_OF_DAY / 2);
		}

		return startTimes;
	}

	/**
	 * Midnight of the day of time in the conference time zone.
	 */
	public static long getStartOfDayMillis(long time) {
		final Calendar cal = getCalendarInCHITimeZone(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private static Calendar getCalendarInTimeZone(long time, TimeZone timeZone) {
		final Calendar gCal = GregorianCalendar.getInstance(timeZone);
		gCal.setTimeInMillis(time);
		return gCal;
	}

	public static Calendar getCalendarInCHITimeZone(long time) {
		return getCalendarInTimeZone(time, CONFERENCE_TIMEZONE);
	}

	/**
	 * Returns given time in hour:minute am/pm format, in the conference time zone.
	 * 
	 * @param timeInMillis
	 *            time to format
	 * @return formatted string
	 */
	public static String getHourString(long timeInMillis) {
		final Calendar cal = new GregorianCalendar(CONFERENCE_TIMEZONE);
		cal.setTimeInMillis(timeInMillis);
		// Locale.US keeps English AM/PM markers whatever the device locale. The formatter needs
		// its own time zone because only the instant from cal.getTime() reaches it.
		final SimpleDateFormat sf = new SimpleDateFormat(DateUtils.FORMAT_HOUR_MINUTE_AMPM, Locale.US);
		sf.setTimeZone(TimeZone.getTimeZone(CONFERENCE_TIMEZONE_ID));
		return sf.format(cal.getTime());
	}

	public static String getHourString(long start, long end) {
		return getHourString(start) + " - " + getHourString(end);
	}

	/**
	 * Prefixes the weekday of start, e.g. "Monday 09:00 AM - 10:30 AM", or "Mon ..." when
	 * useLongDayFormat is false.
	 */
	public static String getHourString(long start, long end, boolean showDayInfo, boolean useLongDayFormat) {
		
		String s;
		if (showDayInfo) {
			String formatString = FORMAT_DAY_LONG + " ";
			if (!useLongDayFormat) {
				formatString = FORMAT_DAY_SHORT + " ";
			}
			final SimpleDateFormat sf = new SimpleDateFormat(formatString, Locale.US);
			sf.setTimeZone(TimeZone.getTimeZone(CONFERENCE_TIMEZONE_ID));
			// start is boxed to a Long, which DateFormat.format(Object) accepts as epoch
			// milliseconds.
			s = sf.format(start) + getHourString(start, end);
		} else {
			s = getHourString(start, end);
		}
		return s;
	}

	/**
	 * The given instant becomes the start as is, without moving it to midnight. The end is the
	 * same local time one calendar day later.
	 */
	public static Day getDayOfCHITimeZoneLong(long startTimeInMillis) {
		final Calendar cal = new GregorianCalendar(CONFERENCE_TIMEZONE);
		cal.setTimeInMillis(startTimeInMillis);
		final int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		final int month = cal.get(Calendar.MONTH);
		final int year = cal.get(Calendar.YEAR);
		final int dow = cal.get(Calendar.DAY_OF_WEEK);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		final long endTimeInMillis = cal.getTimeInMillis();
		return new Day(dayOfMonth, month, year, dow, startTimeInMillis, endTimeInMillis);
	}

	public static Day getDayOfDate(Date date) {
		final Calendar cal = new GregorianCalendar(CONFERENCE_TIMEZONE);
		cal.setTimeInMillis(date.getTime());
		final int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		final int month = cal.get(Calendar.MONTH);
		final int year = cal.get(Calendar.YEAR);
		final int dow = cal.get(Calendar.DAY_OF_WEEK);
		final long startTime;

		// The new calendar starts at the current time, so every field down to the millisecond is
		// overwritten to reach local midnight.
		final Calendar gCal = new GregorianCalendar(TimeZone.getTimeZone(CONFERENCE_TIMEZONE_ID));
		gCal.set(Calendar.YEAR, year);
		gCal.set(Calendar.MONTH, month);
		gCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		gCal.set(Calendar.HOUR_OF_DAY, 0);
		gCal.set(Calendar.MINUTE, 0);
		gCal.set(Calendar.SECOND, 0);
		gCal.set(Calendar.MILLISECOND, 0);
		Date startDate = gCal.getTime();
		startTime = startDate.getTime();
		gCal.add(Calendar.DAY_OF_MONTH, 1);
		Date endDate = gCal.getTime();
		final long endTime = endDate.getTime();
		final Day day = new Day(dayOfMonth, month, year, dow, startTime, endTime);
		return day;
	}

	/**
	 * Returns null for values outside Calendar.SUNDAY to Calendar.SATURDAY.
	 */
	public static String getDayOfWeekString(int dayOfWeek) {
		String s = null;
		switch (dayOfWeek) {
		case Calendar.SUNDAY:
			s = "Sunday";
			break;
		case Calendar.MONDAY:
			s = "Monday";
			break;
		case Calendar.TUESDAY:
			s = "Tuesday";
			break;
		case Calendar.WEDNESDAY:
			s = "Wednesday";
			break;
		case Calendar.THURSDAY:
			s = "Thursday";
			break;
		case Calendar.FRIDAY:
			s = "Friday";
			break;
		case Calendar.SATURDAY:
			s = "Saturday";
			break;
		}
		return s;
	}

}
