/*
 * Holds one log category's share of execution time for an overview summary, with setters that
 * return this for chaining.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import com.raldefen.realfire.internal.ui.UiUtils;

public class DebugLogCategoryOverviewSummaryItem {

	private LogCategory category;
	private long executionTime;
	private double executionTimeMs;
	/**
	 * This percentage is stored as given and is not computed from executionTime here.
	 */
	private double executionTimePern;

	public long getExecutionTime() {
		return executionTime;
	}

	public DebugLogCategoryOverviewSummaryItem setExecutionTime(
			long executionTime) {
		this.executionTime = executionTime;
		// Setting the raw time also overwrites executionTimeMs with the result of
		// UiUtils.toMegabytes, so call setExecutionTimeMs afterwards if a different derived value
		// is wanted.
		this.executionTimeMs = UiUtils.toMegabytes(executionTime);
		return this;
	}

	public double getExecutionTimePern() {
		return executionTimePern;
	}

	public DebugLogCategoryOverviewSummaryItem setExecutionTimePern(
			double percentageOfTime) {
		this.executionTimePern = percentageOfTime;
		return this;
	}

	public LogCategory getCategory() {
		return category;
	}

	public DebugLogCategoryOverviewSummaryItem setCategory(
			LogCategory category) {
		this.category = category;
		return this;
	}

	public double getExecutionTimeMs() {
		return executionTimeMs;
	}

	public DebugLogCategoryOverviewSummaryItem setExecutionTimeMs(
			double executionTimeMs) {
		this.executionTimeMs = executionTimeMs;
		return this;
	}

}
