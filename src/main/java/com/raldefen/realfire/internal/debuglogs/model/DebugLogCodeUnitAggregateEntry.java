/*
 * Aggregates repeated occurrences of one code unit, identified by type and name. It collects time
 * and row statistics and the step numbers where the unit appears.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.ArrayList;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.LongSummaryStatistics;

public class DebugLogCodeUnitAggregateEntry {

	private CodeUnitType type;
	private String name;
	private String searchKey;

	/**
	 * Both statistics start empty, with a count of zero, and min and max hold the class's sentinel
	 * values until values are accepted.
	 */
	private LongSummaryStatistics timeStats = new LongSummaryStatistics();
	private IntSummaryStatistics rowsStats = new IntSummaryStatistics();

	private List<Integer> stepNums = new ArrayList<>();

	public CodeUnitType getType() {
		return type;
	}

	public DebugLogCodeUnitAggregateEntry setType(CodeUnitType type) {
		this.type = type;
		return this;
	}

	public String getName() {
		return name;
	}

	public DebugLogCodeUnitAggregateEntry setName(String name) {
		this.name = name;
		return this;
	}

	public String getSearchKey() {
		// The key is built once on first use and cached, so later changes to type or name do not
		// refresh it. For example, type Trigger and name MyTrigger give trigger mytrigger.
		if (searchKey == null) {
			searchKey = (type + " " + name).toLowerCase();
		}
		return searchKey;
	}

	public DebugLogCodeUnitAggregateEntry setSearchKey(String searchKey) {
		this.searchKey = searchKey;
		return this;
	}

	public LongSummaryStatistics getTimeStats() {
		return timeStats;
	}

	public DebugLogCodeUnitAggregateEntry setTimeStats(
			LongSummaryStatistics timeStats) {
		this.timeStats = timeStats;
		return this;
	}

	public IntSummaryStatistics getRowsStats() {
		return rowsStats;
	}

	public DebugLogCodeUnitAggregateEntry setRowsStats(
			IntSummaryStatistics rowStats) {
		this.rowsStats = rowStats;
		return this;
	}

	public List<Integer> getStepNums() {
		return stepNums;
	}

	public DebugLogCodeUnitAggregateEntry setStepNums(List<Integer> stepNums) {
		this.stepNums = stepNums;
		return this;
	}

	public DebugLogCodeUnitAggregateEntry addStepNum(Integer stepNum) {
		// Appends to whichever list is current, which after setStepNums is the caller's own list.
		this.stepNums.add(stepNum);
		return this;
	}
}
