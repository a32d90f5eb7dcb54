/*
 * A tree node exposed through ChildrenProvider's getChildren. addChild returns this, so a record
 * node and its field rows can be built in one chain. getChildren returns the live list, which is
 * empty for a leaf.
 */
package com.raldefen.realfire.internal.recordpreview.model;

import com.raldefen.common.core.model.ChildrenProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the record preview tree: a record (parent, named by its object label, valued by its
 * name) or one of its fields (named by the field label).
 */
public class RecordPreviewNode implements ChildrenProvider<RecordPreviewNode> {

	private String name;
	private Object value;
	/**
	 * Marks a record row rather than a field row. It stays false until setParent(true) is called;
	 * addChild does not change it.
	 */
	private boolean parent;
	private List<RecordPreviewNode> children = new ArrayList<>();

	public RecordPreviewNode(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public boolean isParent() {
		return parent;
	}

	public RecordPreviewNode setParent(boolean parent) {
		this.parent = parent;
		return this;
	}

	public RecordPreviewNode addChild(RecordPreviewNode child) {
		children.add(child);
		return this;
	}

	@Override
	public List<RecordPreviewNode> getChildren() {
		return children;
	}
}
