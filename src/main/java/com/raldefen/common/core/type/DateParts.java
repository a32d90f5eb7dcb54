/*
 * Holds the six calendar fields of a date-time as plain ints; DateHandler.getDateTimeParts fills
 * them after moving the value into the wanted zone, and nothing checks their ranges.
 */
package com.raldefen.common.core.type;

/**
 * The calendar fields of a date-time in a given zone. Month is 1-based (January is 1).
 */
public class DateParts {

	private final int year;
	private final int month;
	private final int day;
	private final int hour;
	private final int minute;
	private final int second;

	public DateParts(int year, int month, int day, int hour, int minute, int second) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}

	@Override
	public String toString() {
		// Zero-padded fixed layout, e.g. 2023-05-01 09:05:03.
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
	}
}
