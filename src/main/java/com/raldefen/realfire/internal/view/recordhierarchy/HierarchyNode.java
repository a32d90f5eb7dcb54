/*
 * Tree node for one record in a hierarchy. It holds the record id, the parent id, links to its
 * parent and children, and the queried record, which is attached later and may stay null. Equality
 * and hash use only recordId, compared case-sensitively. As a result, a fresh node built from an
 * id equals the tree node with that id, which HierarchyView relies on when revealing a row.
 */
package com.raldefen.realfire.internal.view.recordhierarchy;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

import java.util.ArrayList;
import java.util.List;

public class HierarchyNode implements ChildrenProvider<HierarchyNode> {
	private String recordId = null;
	private String parentId = null;
	private SfdcRecord record = null;
	
	private HierarchyNode parent = null;
	private List<HierarchyNode> children = new ArrayList<>();
	
	public HierarchyNode(String recordId, String parentId) {
		super();
		this.recordId = recordId;
		this.parentId = parentId;
	}

	public String getRecordId() {
		return recordId;
	}
	
	public SfdcRecord getRecord() {
		return record;
	}

	public void setRecord(SfdcRecord record) {
		this.record = record;
	}

	public void setParent(HierarchyNode parent) {
		this.parent = parent;
	}
	
	public void addChild(HierarchyNode child) {
		this.children.add(child);
	}
	
	@Override
	public List<HierarchyNode> getChildren() {
		// Returns the live list, so callers see and can change the node's actual children.
		return children;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((recordId == null) ? 0 : recordId.hashCode());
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
		HierarchyNode other = (HierarchyNode) obj;
		if (recordId == null) {
			if (other.recordId != null)
				return false;
		} else if (!recordId.equals(other.recordId))
			return false;
		return true;
	}
	
	
}
