/*
 * Mutable record of one day's call count for one call type. It is built either with the
 * three-argument constructor or with the no-argument one and chained setters.
 */
package com.raldefen.realfire.internal.connection.model;

import java.time.LocalDate;

/**
 * Number of API calls of one type made on one day.
 */
public class ApiUsageEntry {
	private LocalDate date;
	private String type;
	/**
	 * A boxed Long, so an entry can exist without a count, and readers must allow for null before
	 * unboxing.
	 */
	private Long count;

	public LocalDate getDate() {
		return date;
	}

	public ApiUsageEntry setDate(LocalDate date) {
		this.date = date;
		return this;
	}

	public String getType() {
		return type;
	}

	public ApiUsageEntry setType(String type) {
		this.type = type;
		return this;
	}

	public Long getCount() {
		return count;
	}

	public ApiUsageEntry setCount(Long count) {
		this.count = count;
		return this;
	}
	public ApiUsageEntry() {
	}

	public ApiUsageEntry(LocalDate date, String type, Long count) {
		this.date = date;
		this.type = type;
		this.count = count;
	}
}
