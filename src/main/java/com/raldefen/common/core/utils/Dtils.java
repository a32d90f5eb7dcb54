/*
 * Collects static helpers in sections: blank and null handling, collections, strings, numbers,
 * running code quietly, hashes, paths and files. Most methods return a new mutable collection or a
 * default instead of failing on null. The file helpers wrap IOException in SystemException unless
 * their name says quietly. The only shared state is the application temp dir, set by
 * setRaldefenTempDir and read by every temp file or dir creation. listFiles, listDirs and
 * listPaths all walk the tree through collect, which fixes their sorted, parent-first order.
 */
package com.raldefen.common.core.utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.raldefen.common.core.exception.SystemException;

/**
 * Static helpers for strings, collections, files and small conversions used all over the
 * application. Null inputs are tolerated wherever a sensible result exists.
 */
public final class Dtils {

	private static final Logger log = LoggerFactory.getLogger(Dtils.class);

	/**
	 * Captures everything between ${ and the first }, so "${a.b}" yields the name a.b; nested
	 * braces are not supported.
	 */
	private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * volatile so a dir set on one thread is seen by temp file creation on others; null means the
	 * system temp dir.
	 */
	private static volatile File raldefenTempDir;

	private Dtils() {
	}

	// ---------------------------------------------------------------- blank / null handling

	/**
	 * True for null, a blank CharSequence, an empty collection, map or array.
	 */
	public static boolean isBlank(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof CharSequence) {
			return StringUtils.isBlank((CharSequence) value);
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		// Arrays of any component type, primitive ones included, are checked through reflection.
		if (value.getClass().isArray()) {
			return Array.getLength(value) == 0;
		}
		// Any other object is blank when its string form is blank, e.g. one whose toString returns
		// spaces.
		return StringUtils.isBlank(value.toString());
	}

	public static boolean isNotBlank(Object value) {
		return !isBlank(value);
	}

	public static boolean isTrue(Boolean value) {
		return Boolean.TRUE.equals(value);
	}

	public static String emptyIfNull(String value) {
		return value == null ? "" : value;
	}

	public static <T> List<T> emptyIfNull(List<T> list) {
		// A non-null list is returned itself, not copied, so callers change the original; a null
		// gives a fresh mutable list.
		return list == null ? new ArrayList<>() : list;
	}

	public static <K, V> Map<K, V> emptyIfNull(Map<K, V> map) {
		return map == null ? new LinkedHashMap<>() : map;
	}

	public static String nullIfEmpty(String value) {
		return value == null || value.isEmpty() ? null : value;
	}

	public static int zeroIfNull(Integer value) {
		return value == null ? 0 : value;
	}

	public static long zeroIfNull(Long value) {
		return value == null ? 0L : value;
	}

	public static Integer nullIfZero(Integer value) {
		// Both null and 0 become null.
		return value == null || value == 0 ? null : value;
	}

	@SafeVarargs
	public static <T> T firstNotNull(T... values) {
		if (values != null) {
			for (T value : values) {
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * Calls the suppliers in order and returns the first non-null result; later suppliers are not
	 * called.
	 */
	@SafeVarargs
	public static <T> T firstNotNull(Supplier<? extends T>... suppliers) {
		if (suppliers != null) {
			for (Supplier<? extends T> supplier : suppliers) {
				// A null entry in the array is skipped like a supplier returning null.
				T value = supplier == null ? null : supplier.get();
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}

	public static String firstNotBlank(String... values) {
		if (values != null) {
			for (String value : values) {
				if (isNotBlank(value)) {
					return value;
				}
			}
			// None is filled: the last value is the callers' default (e.g. firstNotBlank(text, "")).
			return values.length == 0 ? null : values[values.length - 1];
		}
		return null;
	}

	public static void checkNotNull(String message, Object value) {
		if (value == null) {
			throw new SystemException(message);
		}
	}

	// ---------------------------------------------------------------- collections

	/**
	 * A new mutable list of the given items.
	 */
	@SafeVarargs
	public static <T> List<T> listOf(T... items) {
		// Copying the Arrays.asList view makes the list growable, which the fixed-size view alone
		// is not.
		return items == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(items));
	}

	/**
	 * A new mutable list with the items of the collection (empty for null).
	 */
	public static <T> List<T> listOf(Collection<? extends T> items) {
		return items == null ? new ArrayList<>() : new ArrayList<>(items);
	}

	public static <T> List<T> emptyList() {
		return new ArrayList<>();
	}

	public static <T> List<T> initList(List<T> list) {
		return list == null ? new ArrayList<>() : list;
	}

	public static <K, V> Map<K, V> initMap(Map<K, V> map) {
		return map == null ? new LinkedHashMap<>() : map;
	}

	/**
	 * A new mutable, insertion ordered map of the key/value pairs: key1, value1, key2, value2 ...
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> mapOf(K key, V value, Object... moreKeyValues) {
		// The check comes before any put, so an odd count fails with no partial map; mapOf("a", 1,
		// "b", 2) gives {a=1, b=2}. The casts are unchecked, so a key or value of the wrong type
		// surfaces only later, as ClassCastException where it is read.
		if (moreKeyValues != null && moreKeyValues.length % 2 != 0) {
			throw new IllegalArgumentException("mapOf needs key/value pairs, got an odd number of arguments");
		}
		Map<K, V> map = new LinkedHashMap<>();
		map.put(key, value);
		if (moreKeyValues != null) {
			for (int i = 0; i < moreKeyValues.length; i += 2) {
				map.put((K) moreKeyValues[i], (V) moreKeyValues[i + 1]);
			}
		}
		return map;
	}

	/**
	 * A new map whose String keys are compared ignoring case.
	 */
	public static <V> StringMap<V> newMapIgnoreCase() {
		return new StringMap<>();
	}

	/**
	 * A copy of the map whose keys are compared ignoring case.
	 */
	public static <V> StringMap<V> newMapIgnoreCase(Map<String, ? extends V> map) {
		return new StringMap<>(map);
	}

	/**
	 * Indexes the items by the key the function gives, keys compared ignoring case. A later item
	 * with the same key replaces an earlier one.
	 */
	public static <T> Map<String, T> toMapIgnoreCase(Collection<T> items, Function<? super T, String> keyFn) {
		Map<String, T> map = new StringMap<>();
		if (items != null) {
			items.forEach(item -> map.put(keyFn.apply(item), item));
		}
		return map;
	}

	public static <T> Map<String, T> toStringMap(Collection<T> items, Function<? super T, String> keyFn) {
		return toMapIgnoreCase(items, keyFn);
	}

	public static <T> Map<String, T> toStringMap(T[] items, Function<? super T, String> keyFn) {
		return toMapIgnoreCase(items == null ? null : Arrays.asList(items), keyFn);
	}

	public static <K, V> MultiMap<K, V> toMultiMap(Collection<V> items, Function<? super V, K> keyFn) {
		MultiMap<K, V> map = new MultiMap<>();
		if (items != null) {
			items.forEach(item -> map.put(keyFn.apply(item), item));
		}
		return map;
	}

	public static <T, R> List<R> mapValues(Collection<? extends T> items, Function<? super T, ? extends R> fn) {
		if (items == null) {
			return new ArrayList<>();
		}
		// Collecting into an ArrayList guarantees a mutable result, which Collectors.toList does
		// not promise.
		return items.stream().map(fn).collect(Collectors.toCollection(ArrayList::new));
	}

	public static <T, R> List<R> map(Collection<? extends T> items, Function<? super T, ? extends R> fn) {
		return mapValues(items, fn);
	}

	public static <T> List<T> filter(Collection<T> items, Predicate<? super T> predicate) {
		if (items == null) {
			return new ArrayList<>();
		}
		return items.stream().filter(predicate).collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Splits the list into consecutive chunks of at most size items.
	 */
	public static <T> List<List<T>> splitLists(List<T> list, int size) {
		List<List<T>> result = new ArrayList<>();
		if (list == null || list.isEmpty()) {
			return result;
		}
		// A size below 1 is treated as 1. Five items with size 2 give [a, b], [c, d], [e]. Each
		// chunk is copied, so it does not depend on the source list afterwards.
		int chunk = Math.max(1, size);
		for (int i = 0; i < list.size(); i += chunk) {
			result.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + chunk))));
		}
		return result;
	}

	/**
	 * Splits the list in two: first the items matching the predicate, then the others.
	 */
	public static <T> List<List<T>> splitLists(List<T> list, Predicate<? super T> predicate) {
		List<T> matching = new ArrayList<>();
		List<T> others = new ArrayList<>();
		if (list != null) {
			// Order is kept within both lists, and the result always holds exactly two lists,
			// either of them possibly empty.
			for (T item : list) {
				(predicate.test(item) ? matching : others).add(item);
			}
		}
		List<List<T>> result = new ArrayList<>();
		result.add(matching);
		result.add(others);
		return result;
	}

	public static <T> T firstOrNull(Collection<T> items) {
		if (items == null || items.isEmpty()) {
			return null;
		}
		// For an unordered collection the first item is whatever its iterator yields first.
		return items.iterator().next();
	}

	public static <T> T lastOrNull(Collection<T> items) {
		if (items == null || items.isEmpty()) {
			return null;
		}
		if (items instanceof List) {
			// Lists are read by index; other collections are iterated to the end, so for a set the
			// answer follows its iteration order.
			return ((List<T>) items).get(items.size() - 1);
		}
		T last = null;
		for (Iterator<T> it = items.iterator(); it.hasNext();) {
			last = it.next();
		}
		return last;
	}

	public static <T> List<T> dedupe(Collection<T> items) {
		// LinkedHashSet keeps the first of equal items, in their original order.
		return items == null ? new ArrayList<>() : new ArrayList<>(new LinkedHashSet<>(items));
	}

	/**
	 * Keeps the first of the values that are equal ignoring case, in the original order. Nulls are
	 * dropped.
	 */
	public static List<String> dedupeIgnoreCase(Collection<String> items) {
		List<String> result = new ArrayList<>();
		if (items != null) {
			// The case-insensitive set rejects later case variants: [Abc, abc, B] gives [Abc, B].
			Set<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			for (String item : items) {
				if (item != null && seen.add(item)) {
					result.add(item);
				}
			}
		}
		return result;
	}

	public static List<String> dedupeAndSortIgnoreCase(Collection<String> items) {
		List<String> result = dedupeIgnoreCase(items);
		// Sorting after the dedupe keeps whichever spelling came first, e.g. [b, B, a] gives [a,
		// b].
		result.sort(String.CASE_INSENSITIVE_ORDER);
		return result;
	}

	public static boolean containsIgnoreCase(Collection<String> items, String value) {
		if (items == null) {
			return false;
		}
		for (String item : items) {
			// A null item matches only a null value.
			if (item == null ? value == null : item.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsIgnoreCase(String[] items, String value) {
		return items != null && containsIgnoreCase(Arrays.asList(items), value);
	}

	// ---------------------------------------------------------------- strings

	public static boolean equalsIgnoreCase(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
	}

	/**
	 * Null-safe, case-insensitive comparison; nulls sort first.
	 */
	public static int compareStringsIgnoreCase(String s1, String s2) {
		if (s1 == s2) {
			return 0;
		}
		if (s1 == null) {
			return -1;
		}
		if (s2 == null) {
			return 1;
		}
		// compareToIgnoreCase returns 0 for case variants, so unlike TypeUtils.compare this leaves
		// "a" and "A" tied.
		return s1.compareToIgnoreCase(s2);
	}

	/**
	 * True if the value differs from the old one. Null and an empty string count as the same value.
	 */
	public static boolean isUpdated(Object oldValue, Object newValue) {
		// An empty text counts as null, so changing "" to null or back is not an update.
		Object o = oldValue instanceof CharSequence && ((CharSequence) oldValue).length() == 0 ? null : oldValue;
		Object n = newValue instanceof CharSequence && ((CharSequence) newValue).length() == 0 ? null : newValue;
		if (o instanceof CharSequence && n instanceof CharSequence) {
			// Texts compare by string form, so a StringBuilder holding "a" equals the String "a".
			return !o.toString().equals(n.toString());
		}
		return !Objects.equals(o, n);
	}

	public static String ensurePrefix(String value, String prefix) {
		if (value == null) {
			// A null value gives the prefix alone.
			return prefix;
		}
		return value.startsWith(prefix) ? value : prefix + value;
	}

	public static String ensureSuffix(String value, String suffix) {
		if (value == null) {
			return suffix;
		}
		return value.endsWith(suffix) ? value : value + suffix;
	}

	public static String stripSuffix(String value, String suffix) {
		if (value == null || suffix == null || !value.endsWith(suffix)) {
			return value;
		}
		return value.substring(0, value.length() - suffix.length());
	}

	public static String firstChars(String value, int count) {
		if (value == null) {
			return null;
		}
		// A count at or beyond the length returns the value itself; a negative count gives the
		// empty string.
		return value.length() <= count ? value : value.substring(0, Math.max(0, count));
	}

	public static String join(Collection<?> items) {
		return join(items, ",");
	}

	public static String join(Collection<?> items, String separator) {
		if (items == null) {
			return "";
		}
		// Null items become empty strings, so [a, null, b] joins as "a,,b".
		return items.stream().map(item -> item == null ? "" : item.toString()).collect(Collectors.joining(separator));
	}

	/**
	 * Joins as prefix + item1 + separator + item2 ... + suffix.
	 */
	public static String join(Collection<?> items, String prefix, String separator, String suffix) {
		return emptyIfNull(prefix) + join(items, separator) + emptyIfNull(suffix);
	}

	/**
	 * Comma separated, without spaces; null and blank items are left out. Null for a null list.
	 */
	public static String toCsv(Collection<?> items) {
		return joinNotBlank(items, ",");
	}

	/**
	 * Comma-and-space separated; null and blank items are left out. Null for a null list.
	 */
	public static String toSpacedCsv(Collection<?> items) {
		return joinNotBlank(items, ", ");
	}

	private static String joinNotBlank(Collection<?> items, String separator) {
		// A null collection gives null, while an empty one gives the empty string.
		if (items == null) {
			return null;
		}
		// Uses this class's isNotBlank, so null, blank text and empty collections are dropped: [a,
		// "", null, " ", b] gives "a,b".
		return items.stream().filter(Dtils::isNotBlank).map(Object::toString).collect(Collectors.joining(separator));
	}

	/**
	 * Splits a comma separated string into trimmed, non blank values.
	 */
	public static List<String> fromCsv(String csv) {
		List<String> list = new ArrayList<>();
		if (isBlank(csv)) {
			return list;
		}
		// Pieces are trimmed and blank ones dropped: "a, ,b," gives [a, b].
		for (String item : csv.split(",")) {
			if (isNotBlank(item)) {
				list.add(item.trim());
			}
		}
		return list;
	}

	/**
	 * A SOQL in clause of quoted values, like ('a', 'b'). Quotes and backslashes are escaped.
	 */
	public static String joinAsInClause(Collection<?> values) {
		if (values == null) {
			return "()";
		}
		// Backslashes are doubled before quotes are escaped; in the other order the backslash
		// added for each quote would be doubled too. So it's becomes 'it\'s'. A null element
		// becomes 'null', and an empty collection gives ().
		return values.stream()
				.map(v -> "'" + String.valueOf(v).replace("\\", "\\\\").replace("'", "\\'") + "'")
				.collect(Collectors.joining(", ", "(", ")"));
	}

	/**
	 * Replaces each ${name} in the text by the value of name in vars (a null value by nothing).
	 * Unknown names stay as they are.
	 */
	public static String replaceVars(String text, Map<String, ?> vars) {
		// Without vars the text comes back unchanged, unknown placeholders included.
		if (text == null || vars == null || vars.isEmpty()) {
			return text;
		}
		Matcher m = VAR_PATTERN.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String name = m.group(1);
			// containsKey tells a missing name, kept as written, from a null value, replaced by
			// nothing: "${a}-${b}" with {a=1} gives "1-${b}", and with {a=1, b=null} gives "1-".
			String replacement = !vars.containsKey(name) ? m.group() : vars.get(name) == null ? "" : vars.get(name).toString();
			// quoteReplacement keeps $ and \ in values literal, instead of having them read as
			// group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		// Copies the text after the last placeholder.
		m.appendTail(sb);
		return sb.toString();
	}

	public static String replaceVar(String text, String name, Object value) {
		Map<String, Object> vars = new LinkedHashMap<>();
		vars.put(name, value);
		return replaceVars(text, vars);
	}

	/**
	 * Matches the value against a pattern with * and ? wildcards, ignoring case. A pattern without
	 * wildcards matches a value containing it. A blank pattern matches everything.
	 */
	public static boolean isMatchesWildCard(String pattern, String value) {
		if (isBlank(pattern)) {
			return true;
		}
		if (value == null) {
			return false;
		}
		String p = pattern.trim();
		if (p.indexOf('*') < 0 && p.indexOf('?') < 0) {
			// Plain patterns match anywhere in the value: "abc" matches "xABCy".
			return StringUtils.containsIgnoreCase(value, p);
		}
		// Wildcard patterns must match the whole value: "a*" matches "apple" but not "banana".
		return FilenameUtils.wildcardMatch(value, p, IOCase.INSENSITIVE);
	}

	public static String urlEncode(String value) {
		// Encoding gives "" for null while decoding gives null. Form encoding is used, so a space
		// becomes +.
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static String urlDecode(String value) {
		return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	public static String exceptionToString(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String formatBytes(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB", "PB" };
		double value = bytes;
		int unit = -1;
		// Divides until below 1024 or at PB: 1536 gives 1.5 KB, and values past the PB range still
		// print in PB. The decimal separator follows the default locale.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format("%.1f %s", value, units[unit]);
	}

	// ---------------------------------------------------------------- numbers

	public static int parseInt(Object value, int defaultValue) {
		if (value instanceof Number) {
			// Numbers are narrowed, but text like "2.5" fails Integer.parseInt and yields the
			// default, unlike TypeUtils.toInteger.
			return ((Number) value).intValue();
		}
		if (isBlank(value)) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static int parseIntOrZero(Object value) {
		return parseInt(value, 0);
	}

	public static double parseDouble(Object value, double defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (isBlank(value)) {
			return defaultValue;
		}
		try {
			return Double.parseDouble(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static int getInt(Integer value) {
		return value == null ? 0 : value;
	}

	public static int getInt(Integer value, int defaultValue) {
		return value == null ? defaultValue : value;
	}

	/**
	 * The value limited to [min, max]; min for null.
	 */
	public static int getInt(Integer value, int min, int max) {
		// Null counts as min; getInt(15, 1, 10) gives 10. If min exceeds max, min wins.
		int v = value == null ? min : value;
		return Math.max(min, Math.min(max, v));
	}

	public static double roundToScale(double value, int scale) {
		// NaN and infinities come back unchanged, since BigDecimal.valueOf would throw
		// NumberFormatException for them.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		// valueOf uses the double's shortest decimal form, so 2.345 with scale 2 rounds half up to
		// 2.35.
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	// ---------------------------------------------------------------- running

	/**
	 * Runs the code; any exception is logged and swallowed.
	 */
	public static void runQuietly(CheckedRunnable runnable) {
		try {
			runnable.run();
		} catch (Exception e) {
			// Only the message is logged at warn level; the stack trace goes to debug. Errors are
			// not caught.
			log.warn("Ignoring exception: {}", e.toString());
			log.debug("Ignored exception", e);
		}
	}

	/**
	 * The supplier's result, or empty if it is null or the supplier throws.
	 */
	public static <T> Optional<T> tryOf(CheckedSupplier<T> supplier) {
		try {
			// A null result and a thrown exception both end as an empty Optional, so callers
			// cannot tell them apart.
			return Optional.ofNullable(supplier.get());
		} catch (Exception e) {
			log.debug("tryOf: ignoring exception {}", e.toString());
			return Optional.empty();
		}
	}

	public static <T> T tryOf(CheckedSupplier<T> supplier, T defaultValue) {
		// The default also replaces a null result.
		return tryOf(supplier).orElse(defaultValue);
	}

	/**
	 * An interrupt only ends the sleep early: polling loops are woken that way
	 * (DataloadStatusMonitor.stop, DebugLogStreamingJob.wakeUpNow) and go on, so the interrupt is
	 * not kept, which would end every later sleep at once.
	 */
	public static void sleepMs(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// woken early
		}
	}

	public static void sleepSecs(long secs) {
		// Seconds become milliseconds by plain multiplication before the same interrupt-tolerant
		// sleep.
		sleepMs(secs * 1000);
	}

	public static void closeQuietly(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				// Close failures are logged at debug level only and never reach the caller.
				closeable.close();
			} catch (Exception e) {
				log.debug("Ignoring exception on close: {}", e.toString());
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T newInstance(Class<?> cls) {
		try {
			// Needs an accessible no-argument constructor; any failure, including an exception
			// thrown by the constructor, is wrapped in SystemException.
			return (T) cls.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new SystemException("Could not create an instance of " + cls, e);
		}
	}

	public static <T> T newInstance(String className) {
		try {
			// A missing class gets its own message; instantiation problems come already wrapped
			// from newInstance(Class).
			return newInstance(Class.forName(className));
		} catch (ClassNotFoundException e) {
			throw new SystemException("Class not found " + className, e);
		}
	}

	// ---------------------------------------------------------------- hashes

	public static String getMd5Hash(String text) {
		// Hashes the UTF-8 bytes, so the result does not depend on the platform charset.
		return text == null ? null : DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String getMd5Hash(byte[] bytes) {
		return bytes == null ? null : DigestUtils.md5Hex(bytes);
	}

	/**
	 * The md5 of the file's content, null if there is no such file.
	 */
	public static String getMd5FileHash(String path) {
		File file = path == null ? null : new File(path);
		// A path naming a directory also gives null; read failures throw SystemException.
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			return DigestUtils.md5Hex(FileUtils.readFileToByteArray(file));
		} catch (IOException e) {
			throw new SystemException("Could not read the file " + path, e);
		}
	}

	public static String bytesToHex(byte[] bytes) {
		return bytes == null ? null : Hex.encodeHexString(bytes);
	}

	public static byte[] hexToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		try {
			// Odd lengths and non-hex characters make decodeHex throw, reported as
			// SystemException.
			return Hex.decodeHex(hex);
		} catch (Exception e) {
			throw new SystemException("Invalid hex string", e);
		}
	}

	// ---------------------------------------------------------------- paths

	/**
	 * Forward slashes only, no doubled slashes, and no leading slash before a Windows drive letter
	 * (as URL.getFile gives, "/C:/dir").
	 */
	public static String normalizeFilePath(String path) {
		if (path == null) {
			return null;
		}
		String p = normalizeFileSeparator(path);
		// A leading double slash marks a UNC path and must survive the collapse:
		// "\\server\share//a" becomes "//server/share/a".
		boolean unc = p.startsWith("//");
		p = p.replaceAll("/{2,}", "/");
		if (unc) {
			p = "/" + p;
		}
		// Drops the slash before a drive letter: "/C:/dir//x" becomes "C:/dir/x".
		if (p.matches("^/[A-Za-z]:.*")) {
			p = p.substring(1);
		}
		return p;
	}

	public static String normalizeFileSeparator(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	public static String getAbsolutePath(File file) {
		// The absolute path goes through normalizeFilePath, so Windows results use forward
		// slashes.
		return file == null ? null : normalizeFilePath(file.getAbsolutePath());
	}

	/**
	 * The path relative to the base dir, with forward slashes. A path outside the base is returned
	 * normalized but otherwise unchanged.
	 */
	public static String relativize(String baseDir, String path) {
		if (path == null) {
			return null;
		}
		if (baseDir == null) {
			return normalizeFilePath(path);
		}
		// Both sides are made absolute and normalized, so relative parts and .. compare correctly.
		// Path.startsWith compares whole names, so /a/bc is not inside /a/b.
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		if (!target.startsWith(base)) {
			return normalizeFilePath(path);
		}
		// The base dir itself yields the empty string.
		return normalizeFileSeparator(base.relativize(target).toString());
	}

	public static String relativize(File baseDir, String path) {
		return relativize(baseDir == null ? null : baseDir.getPath(), path);
	}

	public static String relativize(String baseDir, File file) {
		return relativize(baseDir, file == null ? null : file.getPath());
	}

	public static String relativize(File baseDir, File file) {
		return relativize(baseDir == null ? null : baseDir.getPath(), file == null ? null : file.getPath());
	}

	public static boolean isValidFile(String path) {
		// Only an existing regular file counts; a directory path gives false.
		return isNotBlank(path) && new File(path).isFile();
	}

	public static boolean isValidFile(File file) {
		return file != null && file.isFile();
	}

	public static boolean isValidDir(String path) {
		return isNotBlank(path) && new File(path).isDirectory();
	}

	public static boolean isValidDir(File dir) {
		return dir != null && dir.isDirectory();
	}

	public static List<File> toFiles(Collection<String> paths) {
		// Blank paths are skipped; the File objects are created without checking that they exist.
		return paths == null ? new ArrayList<>()
				: paths.stream().filter(Dtils::isNotBlank).map(File::new).collect(Collectors.toList());
	}

	// ---------------------------------------------------------------- files

	public static void setRaldefenTempDir(File dir) {
		// The field is set even when the dir cannot be created; the failure is only logged.
		raldefenTempDir = dir;
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			log.warn("Could not create the temp dir {}", dir);
		}
	}

	private static File tempDir() {
		File dir = raldefenTempDir;
		if (dir == null) {
			dir = new File(System.getProperty("java.io.tmpdir"));
		}
		// The mkdirs result is ignored; a missing dir then shows up when the file is created.
		dir.mkdirs();
		return dir;
	}

	/**
	 * A new empty file in the application temp dir (set by setRaldefenTempDir, else the system
	 * one).
	 */
	public static File createTempFile(String prefix, String suffix) {
		try {
			String p = emptyIfNull(prefix);
			// File.createTempFile rejects prefixes shorter than three characters, so "a" becomes
			// "atmp"; a null suffix makes it use .tmp.
			return File.createTempFile(p.length() < 3 ? p + "tmp" : p, suffix, tempDir());
		} catch (IOException e) {
			throw new SystemException("Could not create a temp file " + prefix + "*" + suffix, e);
		}
	}

	public static File createTempDir(String prefix) {
		try {
			String p = emptyIfNull(prefix);
			// Created under the same temp dir as createTempFile; the prefix may be empty.
			return java.nio.file.Files.createTempDirectory(tempDir().toPath(), p).toFile();
		} catch (IOException e) {
			throw new SystemException("Could not create a temp dir " + prefix, e);
		}
	}

	/** The file's text; null for a missing file, which callers take as no data (WorkspaceManager). */
	public static String readFile(File file) {
		// Only a missing file gives null; a directory or unreadable file throws SystemException.
		if (!file.exists()) {
			return null;
		}
		try {
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SystemException("Could not read the file " + file, e);
		}
	}

	public static String readFile(String path) {
		return readFile(new File(path));
	}

	public static byte[] readFileAsBytes(File file) {
		try {
			// Unlike readFile, a missing file throws SystemException here.
			return FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			throw new SystemException("Could not read the file " + file, e);
		}
	}

	/**
	 * Writes the text (UTF-8), creating parent dirs. Returns the file.
	 */
	public static File writeFile(File file, String content) {
		try {
			// A null content writes an empty file; an existing file is overwritten.
			FileUtils.writeStringToFile(file, emptyIfNull(content), StandardCharsets.UTF_8);
			return file;
		} catch (IOException e) {
			throw new SystemException("Could not write the file " + file, e);
		}
	}

	public static File writeFile(String path, String content) {
		return writeFile(new File(path), content);
	}

	public static File writeFile(File file, byte[] content) {
		try {
			// Null bytes also give an empty file.
			FileUtils.writeByteArrayToFile(file, content == null ? new byte[0] : content);
			return file;
		} catch (IOException e) {
			throw new SystemException("Could not write the file " + file, e);
		}
	}

	public static File writeFile(String path, byte[] content) {
		return writeFile(new File(path), content);
	}

	public static void moveFile(File src, File dest, boolean overwrite) {
		try {
			// FileUtils.moveFile refuses an existing target, so overwrite means deleting it first.
			// The not-allowed case throws SystemException, which is no IOException and so passes
			// the catch untouched.
			if (dest.exists()) {
				if (!overwrite) {
					throw new SystemException("Target file already exists " + dest);
				}
				FileUtils.forceDelete(dest);
			}
			FileUtils.moveFile(src, dest);
		} catch (IOException e) {
			throw new SystemException("Could not move the file " + src + " to " + dest, e);
		}
	}

	/**
	 * Moves the directory into the target dir, creating the target dir if asked to.
	 */
	public static void moveDir(File srcDir, File destDir, boolean createDestDir) {
		try {
			// srcDir ends up as a child of destDir under its own name.
			FileUtils.moveDirectoryToDirectory(srcDir, destDir, createDestDir);
		} catch (IOException e) {
			throw new SystemException("Could not move the dir " + srcDir + " to " + destDir, e);
		}
	}

	public static void deleteFileQuietly(File file) {
		if (file != null) {
			// deleteQuietly handles single files and whole trees and reports failure without
			// throwing.
			FileUtils.deleteQuietly(file);
		}
	}

	public static void deleteFileQuietly(String path) {
		if (path != null) {
			deleteFileQuietly(new File(path));
		}
	}

	public static void deleteDir(File dir) {
		try {
			// A null or missing dir does nothing; otherwise the content is deleted recursively.
			if (dir != null && dir.exists()) {
				FileUtils.deleteDirectory(dir);
			}
		} catch (IOException e) {
			throw new SystemException("Could not delete the dir " + dir, e);
		}
	}

	public static void deleteDir(String dir) {
		if (dir != null) {
			deleteDir(new File(dir));
		}
	}

	public static void deleteDirQuietly(File dir) {
		if (dir != null) {
			FileUtils.deleteQuietly(dir);
		}
	}

	public static void deleteDirQuietly(String dir) {
		if (dir != null) {
			deleteDirQuietly(new File(dir));
		}
	}

	/**
	 * Deletes everything in the dir, keeping the dir itself (created if missing).
	 */
	public static void emptyDir(File dir) {
		try {
			if (dir.exists()) {
				FileUtils.cleanDirectory(dir);
			} else {
				// forceMkdir also creates missing parents.
				FileUtils.forceMkdir(dir);
			}
		} catch (IOException e) {
			throw new SystemException("Could not empty the dir " + dir, e);
		}
	}

	public static void emptyDir(String dir) {
		emptyDir(new File(dir));
	}

	public static void emptyDirQuietly(File dir) {
		try {
			emptyDir(dir);
		} catch (Exception e) {
			// Any failure, a null dir included, is logged and swallowed.
			log.warn("Could not empty the dir {}: {}", dir, e.toString());
		}
	}

	public static void emptyDirQuietly(String dir) {
		if (dir != null) {
			emptyDirQuietly(new File(dir));
		}
	}

	/**
	 * All files under the dir, sub dirs included.
	 */
	public static List<File> listFiles(File dir) {
		// Same walk as listFiles(dir, null, true): files only, directories themselves are not
		// listed.
		return listFiles(dir, null, true);
	}

	/**
	 * All files under the dir (sub dirs included) whose names end with the suffix (any for null).
	 */
	public static List<File> listFiles(File dir, String suffix) {
		return listFiles(dir, suffix, true);
	}

	public static List<File> listFiles(File dir, String suffix, boolean recursive) {
		List<File> result = new ArrayList<>();
		// The suffix match is case-sensitive, so ".xml" misses "A.XML".
		collect(dir, recursive, f -> f.isFile() && (suffix == null || f.getName().endsWith(suffix)), result);
		return result;
	}

	public static List<File> listDirs(File dir, boolean recursive) {
		List<File> result = new ArrayList<>();
		collect(dir, recursive, File::isDirectory, result);
		return result;
	}

	public static List<File> listDirs(String dir, boolean recursive) {
		return listDirs(dir == null ? null : new File(dir), recursive);
	}

	public static List<File> listFilesAndDirs(File dir, boolean recursive) {
		List<File> result = new ArrayList<>();
		collect(dir, recursive, f -> true, result);
		return result;
	}

	/**
	 * Paths (forward slashes) relative to the dir of all files under it whose names end with the
	 * suffix (any for null).
	 */
	public static List<String> listPaths(File dir, String suffix) {
		// Paths come back relative with forward slashes, e.g. "sub/a.txt".
		return listFiles(dir, suffix, true).stream().map(f -> relativize(dir, f)).collect(Collectors.toList());
	}

	private static void collect(File dir, boolean recursive, Predicate<File> filter, List<File> result) {
		// listFiles gives null for a non-directory or an I/O error; both end this branch of the
		// walk with nothing added.
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null) {
			return;
		}
		// Sorting fixes the otherwise unspecified listing order, so results are stable between
		// runs.
		Arrays.sort(children);
		for (File child : children) {
			if (filter.test(child)) {
				// A matching directory is added before its content, giving a parent-first order.
				result.add(child);
			}
			if (recursive && child.isDirectory()) {
				collect(child, true, filter, result);
			}
		}
	}
}
