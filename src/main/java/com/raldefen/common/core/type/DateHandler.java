/*
 * Turns loosely typed date values into java.time objects. toDatetime hands non-text values to
 * convertDatetime. Text is trimmed and tried against the caller's patterns, then the defaults,
 * then plain ISO parsing, and the first success wins. toDate runs its own pattern list and falls
 * back to toDatetime for text that carries a time. Every pattern goes through formatter, so
 * matching ignores case and uses English names, and a failed attempt only moves on to the next.
 */
package com.raldefen.common.core.type;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses date and date-time values from text with a list of patterns tried in order, and converts
 * the java.util/java.time date types into one another.
 */
public class DateHandler {

	private static final Logger log = LoggerFactory.getLogger(DateHandler.class);

	public static final DateHandler INSTANCE = new DateHandler();

	/**
	 * Patterns tried for date-time text, after any the caller puts first: ISO forms (the
	 * Salesforce API form among them), then common US and European forms.
	 */
	public static final List<String> defaultDateTimeFormats = Collections.unmodifiableList(List.of(
			"yyyy-MM-dd'T'HH:mm:ss.SSSXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd'T'HH:mm:ssXX",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm",
			"yyyy-MM-dd HH:mm:ss.SSS",
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm",
			"MM/dd/yyyy HH:mm:ss",
			"MM/dd/yyyy hh:mm:ss a",
			"MM/dd/yyyy HH:mm",
			"MM/dd/yyyy hh:mm a",
			"M/d/yyyy H:mm",
			"M/d/yyyy h:mm a",
			"dd.MM.yyyy HH:mm:ss",
			"dd.MM.yyyy HH:mm",
			"MMM d yyyy hh:mm:ss a z",
			"EEE MMM d yyyy h:mm:ss a z",
			"MMM d yyyy h:mm a"));

	/**
	 * Patterns tried for date text, after any the caller puts first.
	 */
	public static final List<String> defaultDateFormats = Collections.unmodifiableList(List.of(
			"yyyy-MM-dd",
			"MM/dd/yyyy",
			"M/d/yyyy",
			"dd.MM.yyyy",
			"yyyyMMdd",
			"MMM d yyyy",
			"MMM d, yyyy",
			"d MMM yyyy"));

	/**
	 * Converts the value to a ZonedDateTime. Text is parsed with the given patterns first, then the
	 * default ones and the ISO forms; a time without zone is taken in the given zone (system zone
	 * for null). Returns defaultValue for null, blank or unparseable values.
	 */
	public ZonedDateTime toDatetime(Object value, List<String> formats, ZoneId zone, ZonedDateTime defaultValue) {
		// A null zone falls back to the system zone; it matters only for values without their own
		// zone or offset, such as LocalDateTime, Instant or zone-less text.
		ZoneId z = zone == null ? ZoneId.systemDefault() : zone;
		ZonedDateTime result = convertDatetime(value, z);
		// Non-text values are decided by convertDatetime alone, so a type it does not know, such
		// as an Integer, yields defaultValue rather than being parsed from its string form.
		if (result != null || !(value instanceof CharSequence)) {
			return result == null ? defaultValue : result;
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return defaultValue;
		}
		// A pattern must match the whole text. So "2023-05-01T10:20" fails the patterns with
		// seconds and is taken by "yyyy-MM-dd'T'HH:mm" in zone z. Slash text is read month first,
		// so "05/01/2023 10:00" is May 1.
		for (String format : concat(formats, defaultDateTimeFormats)) {
			ZonedDateTime parsed = parseDatetime(text, format, z);
			if (parsed != null) {
				return parsed;
			}
		}
		try {
			// Catches ISO text the patterns miss, such as a region id in brackets after the offset
			// or more than three fraction digits; the zone in the text is kept.
			return ZonedDateTime.parse(text);
		} catch (DateTimeParseException e) {
			// not ISO either
		}
		try {
			return LocalDate.parse(text).atStartOfDay(z);
		} catch (DateTimeParseException e) {
			log.debug("Could not parse the datetime [{}]", text);
			return defaultValue;
		}
	}

	/**
	 * Converts the value to a LocalDate, parsing text with the given patterns first, then the
	 * default date patterns, then as a date-time. Returns defaultValue for null, blank or
	 * unparseable values.
	 */
	public LocalDate toDate(Object value, List<String> formats, LocalDate defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof LocalDate) {
			return (LocalDate) value;
		}
		if (!(value instanceof CharSequence)) {
			// Date and time objects are converted in the system zone and cut to their date, so an
			// Instant near midnight can land on a different calendar day; a ZonedDateTime keeps
			// its own zone's date.
			ZonedDateTime dt = convertDatetime(value, ZoneId.systemDefault());
			return dt == null ? defaultValue : dt.toLocalDate();
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return defaultValue;
		}
		// The first pattern that parses the whole text wins; a pattern that is invalid or yields
		// no full date throws and is skipped.
		for (String format : concat(formats, defaultDateFormats)) {
			try {
				return LocalDate.parse(text, formatter(format));
			} catch (DateTimeParseException | IllegalArgumentException e) {
				// try next
			}
		}
		// The caller's patterns are not passed on here; "2023-05-01T23:30:00Z" gives 2023-05-01,
		// the date as written, not as seen in the system zone.
		ZonedDateTime dt = toDatetime(text, null, ZoneId.systemDefault(), null);
		return dt == null ? defaultValue : dt.toLocalDate();
	}

	/**
	 * The calendar fields of the value as seen in the zone; now for a null value.
	 */
	public DateParts getDateTimeParts(ZonedDateTime value, ZoneId zone) {
		ZonedDateTime dt = (value == null ? ZonedDateTime.now() : value)
				.withZoneSameInstant(zone == null ? ZoneId.systemDefault() : zone);
		return new DateParts(dt.getYear(), dt.getMonthValue(), dt.getDayOfMonth(), dt.getHour(), dt.getMinute(),
				dt.getSecond());
	}

	/**
	 * Non-text date values converted; null for text, null or unknown types.
	 */
	ZonedDateTime convertDatetime(Object value, ZoneId zone) {
		if (value instanceof ZonedDateTime) {
			return (ZonedDateTime) value;
		}
		if (value instanceof OffsetDateTime) {
			return ((OffsetDateTime) value).toZonedDateTime();
		}
		if (value instanceof Instant) {
			return ((Instant) value).atZone(zone);
		}
		if (value instanceof LocalDateTime) {
			return ((LocalDateTime) value).atZone(zone);
		}
		if (value instanceof LocalDate) {
			return ((LocalDate) value).atStartOfDay(zone);
		}
		// Must come before the Date check: java.sql.Date is a Date subclass whose toInstant throws
		// UnsupportedOperationException, so it goes through toLocalDate instead.
		if (value instanceof java.sql.Date) {
			return ((java.sql.Date) value).toLocalDate().atStartOfDay(zone);
		}
		if (value instanceof Date) {
			return ((Date) value).toInstant().atZone(zone);
		}
		if (value instanceof GregorianCalendar) {
			return ((GregorianCalendar) value).toZonedDateTime();
		}
		if (value instanceof Calendar) {
			Calendar c = (Calendar) value;
			return c.toInstant().atZone(c.getTimeZone() == null ? zone : c.getTimeZone().toZoneId());
		}
		if (value instanceof Long) {
			// A Long is read as epoch milliseconds; other number types are not handled and give
			// null.
			return Instant.ofEpochMilli((Long) value).atZone(zone);
		}
		return null;
	}

	private ZonedDateTime parseDatetime(String text, String format, ZoneId zone) {
		if (StringUtils.isBlank(format)) {
			return null;
		}
		try {
			DateTimeFormatter formatter = formatter(format);
			// parseBest tries the richest result first. A pattern with a zone or offset yields a
			// ZonedDateTime as written. Date and time without a zone give a LocalDateTime placed
			// in zone, and a date-only pattern gives the start of that day.
			TemporalAccessor parsed = formatter.parseBest(text, ZonedDateTime::from, LocalDateTime::from,
					LocalDate::from);
			if (parsed instanceof ZonedDateTime) {
				return (ZonedDateTime) parsed;
			}
			if (parsed instanceof LocalDateTime) {
				return ((LocalDateTime) parsed).atZone(zone);
			}
			return ((LocalDate) parsed).atStartOfDay(zone);
		} catch (DateTimeParseException | IllegalArgumentException e) {
			return null;
		}
	}

	private static DateTimeFormatter formatter(String format) {
		// A new formatter on every call. Locale.US fixes the names that MMM, EEE and a expect, and
		// parseCaseInsensitive lets "MAY" or "may" pass for May.
		return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(format).toFormatter(Locale.US);
	}

	private static List<String> concat(List<String> first, List<String> second) {
		// With no caller patterns the default list itself is returned; otherwise a new list holds
		// the caller's patterns ahead of the defaults.
		if (first == null || first.isEmpty()) {
			return second;
		}
		List<String> all = new java.util.ArrayList<>(first);
		all.addAll(second);
		return all;
	}
}
