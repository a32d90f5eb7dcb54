/*
 * Splits a USER_DEBUG line into its level and its message, keeping the message whole.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * USER_DEBUG, e.g. "USER_DEBUG|[3]|DEBUG|hello". The message may span lines and contain "|".
 */
public class UserDebugEntry extends DebugLogEntry {

	private String level;
	private String message;

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		// The second field, e.g. "DEBUG".
		level = getDetails2();
		// Limit 3 puts everything after the level into parts[2], so "[3]|DEBUG|a|b" gives the
		// message "a|b".
		String[] parts = StringUtils.splitPreserveAllTokens(StringUtils.defaultString(details), "|", 3);
		// With fewer than three fields the whole details become the message, so "hello" stays
		// "hello".
		message = parts.length > 2 ? parts[2] : StringUtils.defaultString(details);
	}

	public String getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The line in the form "[line]|LEVEL| message" is shortened to the message with its time and
	 * line, e.g. "12:00:00.123 [3] hello".
	 */
	public String getDebugDetails() {
		return getTimeText() + " [" + StringUtils.defaultString(getDetails1()) + "] " + StringUtils.defaultString(message);
	}
}
