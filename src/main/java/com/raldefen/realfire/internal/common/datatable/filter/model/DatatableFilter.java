/*
 * Holds a named, saved filter for a data table: a list of field conditions, a creation time and
 * nested child filters. Equality and hashing look only at the name and the condition list, so two
 * filters with the same name and items are equal even when their creation times or children
 * differ. DatatableFilters relies on this equality when it replaces a stored filter.
 */
package com.raldefen.realfire.internal.common.datatable.filter.model;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class DatatableFilter {
	private String name;
	private List<DatatableFilterItem> items = new ArrayList<>();
	/**
	 * Stamped with the current time when the object is built; setCreatedDate overwrites it, and it
	 * plays no part in equals or hashCode.
	 */
	private ZonedDateTime createdDate = ZonedDateTime.now();
	/**
	 * Starts as an empty list so add works without an earlier setChildren call; add appends to
	 * whatever list is set here.
	 */
	private List<DatatableFilter> children = new ArrayList<>();

	public List<DatatableFilterItem> getItems() {
		return items;
	}

	public DatatableFilter setItems(List<DatatableFilterItem> items) {
		this.items = items;
		return this;
	}

	public String getName() {
		return name;
	}

	public DatatableFilter setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Combines only items and name with the usual 31-multiplier scheme, so it agrees with equals;
	 * a null field contributes 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((items == null) ? 0 : items.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DatatableFilter other = (DatatableFilter) obj;
		if (items == null) {
			if (other.items != null)
				return false;
		} else if (!items.equals(other.items))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	public ZonedDateTime getCreatedDate() {
		return createdDate;
	}

	public DatatableFilter setCreatedDate(ZonedDateTime createdDate) {
		this.createdDate = createdDate;
		return this;
	}

	/**
	 * Returns just the name, which may be null.
	 */
	@Override
	public String toString() {
		return name;
	}

	public List<DatatableFilter> getChildren() {
		return children;
	}

	public DatatableFilter setChildren(List<DatatableFilter> children) {
		this.children = children;
		return this;
	}

	/**
	 * Appends to the current children list without checking for duplicates.
	 */
	public void add(DatatableFilter filter) {
		children.add(filter);
	}
}
