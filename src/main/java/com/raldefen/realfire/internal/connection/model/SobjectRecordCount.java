/*
 * Mutable pair of an object name and its record count, with chained setters. The count is a boxed
 * Long and may be null.
 */
package com.raldefen.realfire.internal.connection.model;

/**
 * Record count of one object (an entry of REST /limits/recordCount).
 */
public class SobjectRecordCount {
	private String name;
	private Long count;

	public String getName() {
		return name;
	}

	public SobjectRecordCount setName(String name) {
		this.name = name;
		return this;
	}

	public Long getCount() {
		return count;
	}

	public SobjectRecordCount setCount(Long count) {
		this.count = count;
		return this;
	}
}
