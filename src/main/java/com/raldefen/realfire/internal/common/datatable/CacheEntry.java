/*
 * Wraps a list of column settings that starts empty; setEntries replaces the list and returns this
 * entry so calls can be chained.
 */
package com.raldefen.realfire.internal.common.datatable;

import java.util.ArrayList;
import java.util.List;

class CacheEntry {
	private List<TableColumnSetting> entries = new ArrayList<>();

	public List<TableColumnSetting> getEntries() {
		return entries;
	}

	public CacheEntry setEntries(List<TableColumnSetting> entries) {
		this.entries = entries;
		return this;
	}
}
