/*
 * Compiles a wildcard pattern once into a java.util.regex Pattern, which each matches call then
 * applies to the whole text. compile quotes every run of plain characters, so regex characters
 * such as . or ( in the pattern match only themselves.
 */
package com.raldefen.sfsql.utils;

import java.util.regex.Pattern;

/**
 * Matches text against a pattern where * stands for any run of characters and ? for one
 * character; every other character stands for itself.
 * <p>
 * {@code new WildCardCompare(pattern, caseSensitive)} matches the whole text against the pattern,
 * e.g. "Last*" matches LastName but not Name. {@code new WildCardCompare(filter)} is the form for
 * filter boxes: it ignores case and matches the filter anywhere in the text, as if it were
 * written *filter*. The static {@link #matches(String, String)} matches the whole text, with case.
 */
public class WildCardCompare {

	private final Pattern regex;

	public WildCardCompare(String filter) {
		// A null filter becomes "**", which matches every non-null text.
		this("*" + (filter == null ? "" : filter) + "*", false);
	}

	public WildCardCompare(String pattern, boolean caseSensitive) {
		// A null pattern becomes empty, which matches only empty text.
		this.regex = compile(pattern == null ? "" : pattern, caseSensitive);
	}

	public boolean matches(String text) {
		// Null text never matches.
		return text != null && regex.matcher(text).matches();
	}

	/**
	 * Case-sensitive match of the whole text against the pattern.
	 */
	public static boolean matches(String text, String pattern) {
		return new WildCardCompare(pattern, true).matches(text);
	}

	private static Pattern compile(String pattern, boolean caseSensitive) {
		StringBuilder sb = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					sb.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				// Example: "Last*" compiles to \QLast\E.* and "a?c" compiles to \Qa\E.\Qc\E.
				sb.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			sb.append(Pattern.quote(literal.toString()));
		}
		// DOTALL lets * and ? cover line breaks. UNICODE_CASE makes case-insensitive matching
		// cover letters beyond ASCII.
		int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		return Pattern.compile(sb.toString(), flags);
	}
}
