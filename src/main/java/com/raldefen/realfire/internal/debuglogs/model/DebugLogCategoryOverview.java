/*
 * Collects the timeline runs in the order add is called, next to a summary list that is built
 * separately and set as a whole. Both getters return the live lists.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The category timeline of a log: its runs in log order, and one summary item per category.
 */
public class DebugLogCategoryOverview {

	private List<DebugLogCategoryOverviewItem> items = new ArrayList<>();
	private List<DebugLogCategoryOverviewSummaryItem> summaryItems = new ArrayList<>();

	public void add(DebugLogCategoryOverviewItem item) {
		items.add(item);
	}

	public List<DebugLogCategoryOverviewItem> getItems() {
		return items;
	}

	public List<DebugLogCategoryOverviewSummaryItem> getSummaryItems() {
		return summaryItems;
	}

	/**
	 * Stores the list passed in as it is, so later changes the caller makes to that list show
	 * through here.
	 */
	public DebugLogCategoryOverview setSummaryItems(List<DebugLogCategoryOverviewSummaryItem> summaryItems) {
		this.summaryItems = summaryItems;
		return this;
	}
}
