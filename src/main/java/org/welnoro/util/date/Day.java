/*
 * Holds one calendar day in the CET zone used by DateUtils: its day of month, month, year and
 * weekday, plus the day's start and end in epoch millis. Fields are final, so a Day never changes
 * once built. Equality and hashing cover every field, and ordering follows the start millis.
 */
package org.welnoro.util.date;

import java.util.Calendar;

public class Day implements Comparable<Day>{
	
	private final int dayOfMonth;
	private final int month;
	private final int year;
	private final int dayOfWeek;
	private final long startLong;
	private final long endLong;

	/**
	 * Starts at the CET midnight of the day holding time, with the end a fixed MILLIS_OF_DAY
	 * (86,400,000) later; the date fields are read at that midnight, so 23:30 CET gives the day it
	 * falls on.
	 */
	public Day(long time) {
		startLong = DateUtils.getStartOfDayMillis(time);
		endLong = startLong + DateUtils.MILLIS_OF_DAY;
		final Calendar cal = DateUtils.getCalendarInCHITimeZone(startLong);
		dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH);
		year = cal.get(Calendar.YEAR);
		dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
	}
	
	/**
	 * Stores the values unchecked; month counts January as 0, like Calendar.MONTH, and dayOfWeek
	 * uses Calendar.DAY_OF_WEEK codes, where Sunday is 1.
	 */
	public Day(int dayOfMonth, int month, int year, int dayOfWeek, long start, long end) {
		this.dayOfMonth = dayOfMonth;
		this.month = month;
		this.year = year;
		this.dayOfWeek = dayOfWeek;
		this.startLong = start;
		this.endLong = end;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}
	
	public int getYear() {
		return year;
	}
	
	public int getDayOfWeek() {
		return dayOfWeek;
	}
	
	public int getMonth() {
		return month;
	}
	
	public String getStartLongAsString() {
		return Long.toString(startLong);
	}
	
	public String getEndLongAsString() {
		return Long.toString(endLong);
	}
	
	@Override
	public String toString() {
		// Gives the English weekday name, such as "Monday" for Calendar.MONDAY; a code outside 1
		// to 7 gives null.
		return DateUtils.getDayOfWeekString(dayOfWeek);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		final String start = getStartLongAsString();
		final String end = getEndLongAsString();
		int result = 1;
		result = prime * result + dayOfMonth;
		result = prime * result + dayOfWeek;
		result = prime * result + ((end == null) ? 0 : end.hashCode());
		result = prime * result + month;
		result = prime * result + ((start == null) ? 0 : start.hashCode());
		result = prime * result + (int) (startLong ^ (startLong >>> 32));
		result = prime * result + year;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Start and end are compared through their decimal strings, which match exactly when the
		// millis match.
		final String start = getStartLongAsString();
		final String end = getEndLongAsString();
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Day other = (Day) obj;
		if (dayOfMonth != other.dayOfMonth) {
			return false;
		}
		if (dayOfWeek != other.dayOfWeek) {
			return false;
		}
		if (end == null) {
			if (other.getEndLongAsString() != null) {
				return false;
			}
		} else if (!end.equals(other.getEndLongAsString())) {
			return false;
		}
		if (month != other.month) {
			return false;
		}
		if (start == null) {
			if (other.getStartLongAsString() != null) {
				return false;
			}
		} else if (!start.equals(other.getStartLongAsString())) {
			return false;
		}
		if (startLong != other.startLong) {
			return false;
		}
		if (year != other.year) {
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(Day another) {
		// Equal days give 0; otherwise the day with the earlier start sorts first.
		if(another.equals(this)) {
			return 0;
		} else {
			return (startLong < another.startLong)? -1: 1;
		}
	}

}
