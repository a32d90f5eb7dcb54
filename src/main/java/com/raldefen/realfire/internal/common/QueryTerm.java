/*
 * One search term with its match mode. A quoted "abc" matches only text equal to abc, ^abc matches
 * text that starts with abc, and anything else matches text that contains it. The term is
 * lower-cased here, but matches compares its argument as given, so callers must pass lower-cased
 * text.
 */
package com.raldefen.realfire.internal.common;

import org.apache.commons.lang3.StringUtils;

class QueryTerm {

	private String text;
	private String matchMode;

	public QueryTerm(String text) {
		text = text.trim();
		// The length check keeps a lone quote character as a plain contains term.
		if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
			matchMode = "equals";
			text = StringUtils.substringBetween(text, "\"", "\"");
		} else if (text.startsWith("^")) {
			matchMode = "startsWith";
			text = StringUtils.substringAfter(text, "^");
		}
		this.text = text.toLowerCase();
	}

	public boolean matches(String text) {
		if (matchMode == null) {
			return text.contains(this.text);
		} else if ("equals".equals(matchMode)) {
			return this.text.equals(text);
		} else if ("startsWith".equals(matchMode)) {
			return text.startsWith(this.text);
		}
		return text.contains(this.text);
	}

}
