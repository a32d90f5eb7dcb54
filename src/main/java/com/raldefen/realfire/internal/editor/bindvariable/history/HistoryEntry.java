/*
 * Entry in a record history that sorts by date and falls back to the payload's text when two dates
 * compare equal.
 */
package com.raldefen.realfire.internal.editor.bindvariable.history;

import com.raldefen.common.core.type.TypeUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class HistoryEntry implements Comparable {
	private String label = null;
	private Date date = null;
	private RecordEventType payload = null;
	private Map<String, Object> properties = new LinkedHashMap<>();
	private Map<String, Object> extras = new LinkedHashMap<>();
	private HistoryEntry previous = null;
	private HistoryEntry next = null;

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @return the type
	 */
	public RecordEventType getPayload() {
		return payload;
	}

	public int compareByDate(HistoryEntry other) {
		int res = TypeUtils.compare(this.date, other.getDate());
		if (res == 0) {
			// The tie-break uses the payload's toString, so the payload must be non-null when
			// dates are equal.
			res = TypeUtils.compare(this.getPayload().toString(), other.getPayload().toString());
		}
		return res;
	}

	@Override
	public int compareTo(Object o) {
		// The raw Comparable cast means any argument other than a HistoryEntry throws
		// ClassCastException.
		return compareByDate((HistoryEntry) o);
	}

}
