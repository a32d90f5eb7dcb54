/*
 * Carries a header-click sort from the column listener to a sort handler: the column label, the
 * direction and the list to sort.
 */
package com.raldefen.realfire.internal.common.datatable;

import java.util.ArrayList;
import java.util.List;

public class SortRequest<T> {

	private String column;
	private boolean ascending;
	/**
	 * Starts as an empty list, so a handler sorts nothing when no items were supplied; setItems
	 * may replace it with null.
	 */
	private List<T> items = new ArrayList<>();

	public SortRequest() {
	}

	public String getColumn() {
		return column;
	}

	public SortRequest<T> setColumn(String column) {
		this.column = column;
		return this;
	}

	public boolean isAscending() {
		return ascending;
	}

	public SortRequest<T> setAscending(boolean asc) {
		this.ascending = asc;
		return this;
	}

	public String toString() {
		return "DatatableSortRequest [column=" + column + ", asc=" + ascending + "]";
	}

	public List<T> getItems() {
		return items;
	}

	public SortRequest<T> setItems(List<T> items) {
		this.items = items;
		return this;
	}

}
