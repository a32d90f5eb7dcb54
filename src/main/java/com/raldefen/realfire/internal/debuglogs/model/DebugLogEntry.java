/*
 * Models one parsed log line and the tree it sits in. setDetails stores the raw details and splits
 * out the first three "|" fields, which subclasses then read to fill their own fields. The search
 * key is built lazily from the event name and details, and is dropped whenever either of them
 * changes. Children are kept in insertion order, and an identity set stops the same entry from
 * being added twice.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * One parsed entry of a debug log, e.g. "12:00:00.123 (123456789)|USER_DEBUG|[3]|DEBUG|hello".
 * The details are the text after the event name ("[3]|DEBUG|hello"); details1 to details3 are its
 * first three "|"-separated fields, details1 without the square brackets of a line number ("3").
 * Times are in the units of the parenthesized counter (nanoseconds).
 */
public class DebugLogEntry implements ChildrenProvider<DebugLogEntry> {

	private LogEventType eventType;
	/**
	 * When set, overrides the enum name; when null, the enum name stands in for it.
	 */
	private String eventTypeString;
	private int eventNum;
	private String timeText;
	private Long startTime;
	private Long unitExecutionTime;
	private Long blockExecutionTime;
	private String details;
	private String details1;
	private String details2;
	private String details3;
	/**
	 * Cache for getSearchKey. Every setter that changes the event name or the details resets it to
	 * null, so the next call rebuilds it.
	 */
	private String searchKey;
	private Integer codeLineNum;
	private List<DebugLogEntry> children = new ArrayList<>();
	/**
	 * Created on the first add. It compares by identity rather than equals, so two distinct
	 * entries always both go in.
	 */
	private Set<DebugLogEntry> childSet;

	public DebugLogEntry() {
	}

	public DebugLogEntry(LogEventType eventType) {
		this.eventType = eventType;
	}

	public LogEventType getEventType() {
		return eventType;
	}

	public DebugLogEntry setEventType(LogEventType eventType) {
		this.eventType = eventType;
		this.searchKey = null;
		return this;
	}

	public boolean isType(LogEventType type) {
		return eventType == type;
	}

	/**
	 * The event name as written in the log; for known types the enum name.
	 */
	public String getEventTypeString() {
		// Falls back to the enum name only when no string was set, and gives null when both are
		// null.
		return eventTypeString != null ? eventTypeString : (eventType == null ? null : eventType.name());
	}

	public DebugLogEntry setEventTypeString(String eventTypeString) {
		this.eventTypeString = eventTypeString;
		this.searchKey = null;
		return this;
	}

	public int getEventNum() {
		return eventNum;
	}

	public DebugLogEntry setEventNum(int eventNum) {
		this.eventNum = eventNum;
		return this;
	}

	public String getTimeText() {
		return timeText;
	}

	public DebugLogEntry setTimeText(String timeText) {
		this.timeText = timeText;
		return this;
	}

	public Long getStartTime() {
		return startTime;
	}

	public DebugLogEntry setStartTime(Long startTime) {
		this.startTime = startTime;
		return this;
	}

	/**
	 * Time from this entry's start to the next entry's start.
	 */
	public Long getUnitExecutionTime() {
		return unitExecutionTime;
	}

	public DebugLogEntry setUnitExecutionTime(Long unitExecutionTime) {
		this.unitExecutionTime = unitExecutionTime;
		return this;
	}

	public Double getUnitExecutionTimeMs() {
		return unitExecutionTime == null ? null : UiUtils.toMegabytes(unitExecutionTime);
	}

	/**
	 * Time of the whole block a begin node opens.
	 */
	public Long getBlockExecutionTime() {
		return blockExecutionTime;
	}

	public DebugLogEntry setBlockExecutionTime(Long blockExecutionTime) {
		this.blockExecutionTime = blockExecutionTime;
		return this;
	}

	public Double getBlockExecutionTimeMs() {
		return blockExecutionTime == null ? null : UiUtils.toMegabytes(blockExecutionTime);
	}

	public String getDetails() {
		return details;
	}

	/**
	 * Stores the details and splits them into details1 to details3. Subclasses read their own
	 * fields from them; prevEntries are the entries parsed before this one.
	 */
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		this.details = details;
		this.searchKey = null;
		if (details == null) {
			return;
		}
		// Keeps empty fields, so "[3]||hello" gives details2 "" and details3 "hello" rather than
		// moving hello into details2. An empty details string yields no parts, which leaves all
		// three fields null.
		String[] parts = StringUtils.splitPreserveAllTokens(details, '|');
		details1 = parts.length > 0 ? stripBrackets(parts[0]) : null;
		details2 = parts.length > 1 ? parts[1] : null;
		details3 = parts.length > 2 ? parts[2] : null;
	}

	private static String stripBrackets(String s) {
		// Strips only a matching pair: "[3]" becomes "3" and "[]" becomes "", while "[3" or "3]"
		// stay as they are.
		if (s != null && s.length() >= 2 && s.startsWith("[") && s.endsWith("]")) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	public String getDetails1() {
		return details1;
	}

	public String getDetails2() {
		return details2;
	}

	public String getDetails3() {
		return details3;
	}

	/**
	 * Lowercased event name and details, for case-insensitive text search.
	 */
	public String getSearchKey() {
		if (searchKey == null) {
			// Built once per change. For USER_DEBUG with details "[3]|DEBUG|Hello" the key is
			// "user_debug [3]|debug|hello", and null details add nothing after the space.
			searchKey = (getEventTypeString() + " " + StringUtils.defaultString(details)).toLowerCase();
		}
		return searchKey;
	}

	/**
	 * Line number of the code the entry belongs to, -1 when not known.
	 */
	public Integer getCodeLineNum() {
		return codeLineNum;
	}

	public DebugLogEntry setCodeLineNum(Integer codeLineNum) {
		this.codeLineNum = codeLineNum;
		return this;
	}

	public boolean isError() {
		return eventType != null && eventType.isError();
	}

	public boolean isUserDebug() {
		return eventType == LogEventType.USER_DEBUG;
	}

	@Override
	public List<DebugLogEntry> getChildren() {
		return children;
	}

	/**
	 * Adds a child once; adding the same entry again has no effect.
	 */
	public void add(DebugLogEntry child) {
		if (childSet == null) {
			childSet = Collections.newSetFromMap(new IdentityHashMap<>());
		}
		// Set.add returns false for an entry already present, which keeps children free of
		// repeats; adding straight to the list from getChildren skips this check.
		if (childSet.add(child)) {
			children.add(child);
		}
	}

	@Override
	public String toString() {
		// Null details print as empty text, so the string then ends with the event name and a
		// space.
		return "#" + eventNum + " " + timeText + " " + getEventTypeString() + " " + StringUtils.defaultString(details);
	}
}
