/*
 * Carries one page of a SOQL query result: the done flag, the total size, the records as
 * name-to-value maps and the URL of the next page. convertToCaseInSensitiveFields replaces every
 * record with a case-insensitive copy, so getString and getBoolean find a field whatever the
 * casing of its key. Call it before those helpers when key casing may differ.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SoqlResponse {
	private boolean done;
	private int totalSize;
	private List<Map<String, Object>> records = new ArrayList<>();
	/**
	 * Location of the following page of results, used together with done.
	 */
	private String nextRecordsUrl;

	public boolean isDone() {
		return done;
	}

	public SoqlResponse setDone(boolean done) {
		this.done = done;
		return this;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public SoqlResponse setTotalSize(int totalSize) {
		this.totalSize = totalSize;
		return this;
	}

	public List<Map<String, Object>> getRecords() {
		return records;
	}

	public SoqlResponse setRecords(List<Map<String, Object>> records) {
		this.records = records;
		return this;
	}

	public String getNextRecordsUrl() {
		return nextRecordsUrl;
	}

	public SoqlResponse setNextRecordsUrl(String nextRecordsUrl) {
		this.nextRecordsUrl = nextRecordsUrl;
		return this;
	}

	public SoqlResponse convertToCaseInSensitiveFields() {
		// Replaces the list with a new one; references to the old list or its maps see none of the
		// case-insensitive copies.
		records = records.stream().map(map -> Dtils.newMapIgnoreCase(map)).collect(Collectors.toList());
		return this;
	}

	/**
	 * Converts the raw value through TypeUtils; a missing key passes null to the converter.
	 */
	public String getString(Map<String, Object> rec, String key) {
		return TypeUtils.toString(rec.get(key));
	}

	public boolean getBoolean(Map<String, Object> rec, String key) {
		return TypeUtils.toBoolean(rec.get(key));
	}
}
