/*
 * Abstract searchable node that owns a list of child items and derives its own visibility from
 * them. applyFilter filters every child first and then sets visible from their results, so nested
 * groups resolve bottom-up. Subclasses supply only getPriority.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.common.core.utils.Dtils;

import java.util.List;

abstract class FilterGroup extends SearchableItem {
	private String name;
	private String value;
	private List<SearchableItem> children;

	public FilterGroup(String label, String value) {
		super(label, value);
	}

	public FilterGroup setName(String name) {
		this.name = name;
		return this;
	}

	public String getValue() {
		return value;
	}

	public FilterGroup setValue(String value) {
		this.value = value;
		return this;
	}

	public List<SearchableItem> getChildren() {
		return children;
	}

	public FilterGroup setChildren(List<SearchableItem> children) {
		this.children = children;
		return this;
	}

	@Override
	public SearchableItem applyFilter(String searchText) {
		boolean filterMatches = false;
		if (children != null) {
			for (SearchableItem child : children) {
				child.applyFilter(searchText);
				// Children are filtered even for a blank search, so their visibility is refreshed
				// too.
				filterMatches |= child.isVisible();
			}
		}
		// A blank search always shows the group, even with no children; otherwise it is visible
		// only if some child is, e.g. children hidden, hidden, shown make it visible.
		if (Dtils.isBlank(searchText)) {
			this.visible = true;
		} else {
			this.visible = filterMatches;
		}
		return this;
	}
}
