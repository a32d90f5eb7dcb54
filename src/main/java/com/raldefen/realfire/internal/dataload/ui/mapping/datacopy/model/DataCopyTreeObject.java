/*
 * Builds the tree through addChild, which keeps the parent link and the children list in step. The
 * sobject name is fixed at construction, and toString returns it for display. The check state
 * belongs to each node alone.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.datacopy.model;

import com.raldefen.realfire.internal.common.TreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the object hierarchy shown when objects are added to a data copy: an sobject, the
 * object it was reached from (null for the root) and the child objects that reference it, with
 * the check state of the node.
 */
public class DataCopyTreeObject implements TreeNode<DataCopyTreeObject> {

	private final String sobject;
	private DataCopyTreeObject parent;
	/**
	 * Owned by this node and returned as the live list; add to it only through addChild, so every
	 * child has its parent set.
	 */
	private final List<DataCopyTreeObject> children = new ArrayList<>();
	private boolean checked;

	public DataCopyTreeObject(String sobject) {
		this.sobject = sobject;
	}

	public String getSobject() {
		return sobject;
	}

	@Override
	public DataCopyTreeObject getParent() {
		return parent;
	}

	@Override
	public List<DataCopyTreeObject> getChildren() {
		return children;
	}

	public void addChild(DataCopyTreeObject child) {
		// The back link is set before the child is listed, so getParent of a listed child is never
		// null.
		child.parent = this;
		children.add(child);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		// Changes only this node; parents and children keep their own states.
		this.checked = checked;
	}

	@Override
	public String toString() {
		return sobject;
	}
}
