/*
 * Builds a call stack tree by hand. Each node holds a display name and a mutable list of child
 * nodes that add fills, and it exposes that list through ChildrenProvider so tree code can walk
 * it.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import com.raldefen.common.core.model.ChildrenProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the call stack tree: a code unit, method, query or DML with the units it called.
 */
public class DebugLogCallStackItem implements ChildrenProvider<DebugLogCallStackItem> {

	private String name;
	private List<DebugLogCallStackItem> children = new ArrayList<>();

	public String getName() {
		return name;
	}

	public DebugLogCallStackItem setName(String name) {
		this.name = name;
		return this;
	}

	public void add(DebugLogCallStackItem child) {
		children.add(child);
	}

	@Override
	public List<DebugLogCallStackItem> getChildren() {
		// Returns the live list, so changes made through it change the tree.
		return children;
	}

	@Override
	public String toString() {
		return name;
	}
}
