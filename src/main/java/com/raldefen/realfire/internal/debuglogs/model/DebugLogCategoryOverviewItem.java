/*
 * Describes one run on the timeline, with fluent setters so that a run can be built in one chain.
 */
package com.raldefen.realfire.internal.debuglogs.model;

/**
 * A run of consecutive entries of one category on the timeline, from the start time of its first
 * entry to the start time of the next run, with the summed unit times of its entries.
 */
public class DebugLogCategoryOverviewItem {

	private LogCategory category;
	/**
	 * Start and end are boxed, so they stay null until set, while elapsedTime is a primitive and
	 * starts at 0.
	 */
	private Long startTime;
	private Long endTime;
	/**
	 * Holds the summed time in the same units as the entry times, and reads 0 until it is set.
	 */
	private long elapsedTime;

	public LogCategory getCategory() {
		return category;
	}

	public DebugLogCategoryOverviewItem setCategory(LogCategory category) {
		this.category = category;
		return this;
	}

	public Long getStartTime() {
		return startTime;
	}

	public DebugLogCategoryOverviewItem setStartTime(Long startTime) {
		this.startTime = startTime;
		return this;
	}

	public Long getEndTime() {
		return endTime;
	}

	public DebugLogCategoryOverviewItem setEndTime(Long endTime) {
		this.endTime = endTime;
		return this;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public DebugLogCategoryOverviewItem setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
		return this;
	}
}
