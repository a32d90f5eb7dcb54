/*
 * Keeps each table's saved filters in a map from Dtils.newMapIgnoreCase, keyed by table id.
 * getFilters returns the stored list, or passes a missing one through UiUtils.nullToEmptyList.
 * addFilter creates the list on first use.
 */
package com.raldefen.realfire.internal.common.datatable.filter.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatatableFilters {
	private Map<String, List<DatatableFilter>> filters = Dtils.newMapIgnoreCase();

	public List<DatatableFilter> getFilters(String tableId) {
		return UiUtils.nullToEmptyList(filters.get(tableId));
	}

	public void addFilter(String tableId, DatatableFilter filter) {
		List<DatatableFilter> list = filters.get(tableId);
		if (list == null) {
			list = new ArrayList<DatatableFilter>();
			filters.put(tableId, list);
		}
		// Removes the first filter equal by name and items before appending, so saving a filter
		// again moves it to the end instead of adding a duplicate.
		list.remove(filter);
		list.add(filter);
	}
}
