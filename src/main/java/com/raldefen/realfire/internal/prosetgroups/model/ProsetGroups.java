/*
 * A mutable holder. add and remove change the list in place. remove drops the first group equal to
 * its argument and does nothing if none matches.
 */
package com.raldefen.realfire.internal.prosetgroups.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved proset groups of all connections, as stored in the workspace JSON file. The list
 * starts empty rather than null.
 */
public class ProsetGroups {
	private List<ProsetGroup> items = new ArrayList<>();

	public List<ProsetGroup> getItems() {
		// Returns the live list, so callers see the stored groups and can change them directly.
		return items;
	}

	/** Keeps a modifiable copy, so groups can be added and sorted later. */
	public ProsetGroups setItems(List<ProsetGroup> items) {
		this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
		return this;
	}

	public void add(ProsetGroup group) {
		items.add(group);
	}

	public void remove(ProsetGroup group) {
		items.remove(group);
	}
}
