/*
 * Gathers static converters that take any value and return the wanted type, plus a null-safe
 * ordering usable in Comparators. Date and date-time conversions go to DateHandler.INSTANCE in the
 * system zone. The one-argument forms throw SystemException for unusable text, while the forms
 * taking a default return it instead. Number conversions pass matching types through, narrow other
 * Numbers and parse text, falling back to BigDecimal for text with a fraction.
 */
package com.raldefen.common.core.type;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import com.raldefen.common.core.exception.SystemException;

/**
 * Null-safe conversions between the value types met in records, settings and UI fields, and
 * null-safe comparisons for sorting.
 */
public final class TypeUtils {

	private TypeUtils() {
	}

	// ---------------------------------------------------------------- comparing

	/**
	 * Compares two values; nulls sort first. Strings compare ignoring case (case decides only
	 * between otherwise equal strings), numbers by value, other Comparables by compareTo, the rest
	 * by their string form.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object v1, Object v2) {
		// Also covers two nulls, which are equal.
		if (v1 == v2) {
			return 0;
		}
		if (v1 == null) {
			return -1;
		}
		if (v2 == null) {
			return 1;
		}
		if (v1 instanceof String && v2 instanceof String) {
			int res = ((String) v1).compareToIgnoreCase((String) v2);
			// Case breaks ties only: "abc" and "ABC" are equal ignoring case, then compareTo puts
			// "ABC" first since 'A' sorts before 'a'.
			return res != 0 ? res : ((String) v1).compareTo((String) v2);
		}
		if (v1 instanceof Number && v2 instanceof Number && v1.getClass() != v2.getClass()) {
			// Mixed number types compare by exact decimal value, e.g. Integer 2 against Long 10
			// gives a negative result; numbers of the same class go to compareTo below.
			return new BigDecimal(v1.toString()).compareTo(new BigDecimal(v2.toString()));
		}
		// v2 must be an instance of v1's class, so an Integer against a String skips this and
		// compares string forms.
		if (v1 instanceof Comparable && v1.getClass().isInstance(v2)) {
			return ((Comparable) v1).compareTo(v2);
		}
		return compare(v1.toString(), v2.toString());
	}

	public static int compareReverse(Object v1, Object v2) {
		// Swapping the arguments reverses everything, so nulls sort last.
		return compare(v2, v1);
	}

	/**
	 * A comparator by the key the function gives, in the order of compare(Object, Object).
	 */
	public static <T> Comparator<T> compare(Function<? super T, ?> keyFn) {
		return (a, b) -> compare(keyFn.apply(a), keyFn.apply(b));
	}

	public static <T> Comparator<T> compareReverse(Function<? super T, ?> keyFn) {
		return (a, b) -> compare(keyFn.apply(b), keyFn.apply(a));
	}

	// ---------------------------------------------------------------- conversions

	/**
	 * Date-times as text: UTC, whole seconds, the form SOQL datetime literals take.
	 */
	private static final DateTimeFormatter DATETIME_LITERAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
			.withZone(ZoneOffset.UTC);

	/**
	 * The string form of the value; null stays null. Date-times become UTC ISO text with whole
	 * seconds (2023-05-01T10:20:30Z, a valid SOQL datetime literal); dates ISO (2023-05-01).
	 */
	public static String toString(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return (String) value;
		}
		// The formatter's fixed UTC zone converts the instant and the pattern drops fractions, so
		// 2023-05-01T12:20:30.5+02:00 becomes 2023-05-01T10:20:30Z. java.sql.Date is left out and
		// prints through its own toString, while Timestamp, being a Date, is formatted here.
		if (value instanceof ZonedDateTime || value instanceof OffsetDateTime || value instanceof Calendar
				|| value instanceof Date && !(value instanceof java.sql.Date)) {
			return DATETIME_LITERAL.format(toDateTime(value));
		}
		if (value instanceof BigDecimal) {
			// toPlainString avoids exponent notation, e.g. 1E+3 prints as 1000.
			return ((BigDecimal) value).toPlainString();
		}
		// LocalDate, LocalDateTime and Instant land here and print in their ISO forms without any
		// zone conversion.
		return value.toString();
	}

	/**
	 * Formats a date or date-time with the first usable pattern of formats (date-times shown in the
	 * zone, when one is given); with no usable pattern, as toString(Object).
	 */
	public static String toString(Object value, List<String> formats, ZoneId zone) {
		if (value == null) {
			return null;
		}
		if (formats != null) {
			for (String format : formats) {
				if (StringUtils.isBlank(format)) {
					continue;
				}
				try {
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format, java.util.Locale.US);
					// A date is formatted as it is; a pattern with time fields throws on it and
					// the next pattern is tried.
					if (value instanceof LocalDate) {
						return formatter.format((LocalDate) value);
					}
					// Non-date values reach this too. Unparseable text makes toDateTime throw
					// SystemException, which the catch below swallows, so such text ends up
					// returned unchanged by the fallback.
					ZonedDateTime dt = toDateTime(value);
					return formatter.format(zone == null ? dt : dt.withZoneSameInstant(zone));
				} catch (RuntimeException e) {
					// pattern not usable for this value: try the next
				}
			}
		}
		return toString(value);
	}

	/**
	 * True for Boolean.TRUE, "true"/"yes"/"y"/"on"/"1" in any case and non-zero numbers; false for
	 * everything else, null included.
	 */
	public static Boolean toBoolean(Object value) {
		return toBoolean(value, false);
	}

	/**
	 * As toBoolean(Object), with defaultValue for null or blank values.
	 */
	public static Boolean toBoolean(Object value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// Any non-zero value counts, so 0.5 is true and 0.0 false.
			return ((Number) value).doubleValue() != 0;
		}
		String s = value.toString().trim();
		if (s.isEmpty()) {
			return defaultValue;
		}
		// Among digit strings only "1" is true; "2" and "no" are false.
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y")
				|| s.equalsIgnoreCase("on") || s.equals("1");
	}

	/**
	 * Null for null or blank text; throws NumberFormatException for text that is no number.
	 */
	public static Integer toInteger(Object value) {
		if (value instanceof Integer) {
			return (Integer) value;
		}
		if (value instanceof Number) {
			// Other Numbers are narrowed as intValue does, so a Double 2.9 gives 2.
			return ((Number) value).intValue();
		}
		String s = text(value);
		if (s == null) {
			return null;
		}
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			// Text such as "2.9" or "1e3" goes through BigDecimal, giving 2 and 1000; text that is
			// no number makes BigDecimal throw NumberFormatException to the caller.
			return new BigDecimal(s).intValue();
		}
	}

	/**
	 * The value as Integer, or defaultValue if it is blank or no number.
	 */
	public static Integer toInteger(Object value, Integer defaultValue) {
		try {
			Integer i = toInteger(value);
			return i == null ? defaultValue : i;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static Long toLong(Object value) {
		if (value instanceof Long) {
			return (Long) value;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String s = text(value);
		if (s == null) {
			return null;
		}
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
			// Same fallback as toInteger, e.g. "12.7" gives 12.
			return new BigDecimal(s).longValue();
		}
	}

	public static Long toLong(Object value, Long defaultValue) {
		try {
			Long l = toLong(value);
			return l == null ? defaultValue : l;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static Double toDouble(Object value) {
		if (value instanceof Double) {
			return (Double) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		String s = text(value);
		// Blank text gives null; other text goes to Double.valueOf, which throws
		// NumberFormatException if it is no number.
		return s == null ? null : Double.valueOf(s);
	}

	public static Double toDouble(Object value, Double defaultValue) {
		try {
			Double d = toDouble(value);
			return d == null ? defaultValue : d;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Converts date types, epoch millis and date-time text (ISO, Salesforce API and the
	 * DateHandler default patterns; a time without zone is taken in the system zone). Null for
	 * null or blank; throws SystemException for text that is no date-time.
	 */
	public static ZonedDateTime toDateTime(Object value) {
		// Blank text is caught here because DateHandler would return the null default for it,
		// which the check below would turn into an exception.
		if (value == null || value instanceof CharSequence && StringUtils.isBlank((CharSequence) value)) {
			return null;
		}
		ZonedDateTime result = DateHandler.INSTANCE.toDatetime(value, null, ZoneId.systemDefault(), null);
		if (result == null) {
			throw new SystemException("Invalid datetime value [" + value + "]");
		}
		return result;
	}

	/**
	 * Parses with the given patterns first; null for null, blank or unparseable values.
	 */
	public static ZonedDateTime toDateTime(Object value, List<String> formats) {
		// Unlike the one-argument form, this never throws for bad text; it returns null.
		return toDateTime(value, formats, null);
	}

	public static ZonedDateTime toDateTime(Object value, List<String> formats, ZonedDateTime defaultValue) {
		return DateHandler.INSTANCE.toDatetime(value, formats, ZoneId.systemDefault(), defaultValue);
	}

	/**
	 * The value as date-time, or defaultValue for null, blank or unparseable values.
	 */
	public static ZonedDateTime toDateTime(Object value, ZonedDateTime defaultValue) {
		return toDateTime(value, null, defaultValue);
	}

	/**
	 * Converts date types and date text. Null for null or blank; throws SystemException for text
	 * that is no date.
	 */
	public static LocalDate toDate(Object value) {
		// Same blank check as toDateTime(Object), so blank text gives null rather than
		// SystemException.
		if (value == null || value instanceof CharSequence && StringUtils.isBlank((CharSequence) value)) {
			return null;
		}
		LocalDate result = DateHandler.INSTANCE.toDate(value, null, null);
		if (result == null) {
			throw new SystemException("Invalid date value [" + value + "]");
		}
		return result;
	}

	public static LocalDate toDate(Object value, List<String> formats, LocalDate defaultValue) {
		return DateHandler.INSTANCE.toDate(value, formats, defaultValue);
	}

	/**
	 * A java.util.Date for the value (a date at the start of its day in the system zone).
	 */
	public static Date toUtilDate(Object value) {
		if (value == null) {
			return null;
		}
		// Any Date subclass, java.sql.Date and Timestamp included, is returned as the same object.
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof LocalDate) {
			return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
		}
		// Other values go through toDateTime, which throws SystemException for unparseable text;
		// null comes back only for blank text.
		ZonedDateTime dt = toDateTime(value);
		return dt == null ? null : Date.from(dt.toInstant());
	}

	public static Timestamp toSqlTimestamp(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Timestamp) {
			return (Timestamp) value;
		}
		Date date = toUtilDate(value);
		// Timestamp values pass through with their nanos; others go through milliseconds.
		return date == null ? null : new Timestamp(date.getTime());
	}

	/**
	 * Trims and turns empty text into null, so "  " counts as no value for the number conversions.
	 */
	private static String text(Object value) {
		if (value == null) {
			return null;
		}
		String s = value.toString().trim();
		return s.isEmpty() ? null : s;
	}
}
