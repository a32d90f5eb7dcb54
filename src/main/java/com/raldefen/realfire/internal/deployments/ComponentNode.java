/*
 * Models one node of the component picker tree: a display name, an optional metadata type, a
 * folder flag and a mutable list of child nodes. Identity rests on a random key drawn at
 * construction, so equals and hashCode treat two nodes with the same name and type as different,
 * and two blank separator nodes stay distinct in the tree.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ComponentNode implements ChildrenProvider<ComponentNode>, UILabelProvider {
	/**
	 * Drawn once per instance and never reassigned, so a node's hash stays stable while it sits in
	 * a hash-based collection.
	 */
	private String key = UiUtils.randomUuid();
	private String name;
	private MetadataType type;
	private boolean folder;
	
	private List<ComponentNode> children = new ArrayList<>();
	
	public ComponentNode(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	public MetadataType getType() {
		return type;
	}
	public ComponentNode setType(MetadataType mt) {
		this.type = mt;
		return this;
	}
	
	public void addChild(ComponentNode n) {
		children.add(n);
	}
	@Override
	public List<ComponentNode> getChildren() {
		return children;
	}

	/**
	 * Stores the given list itself rather than a copy, so later changes the caller makes to that
	 * list show up as this node's children.
	 */
	public ComponentNode setChildren(List<ComponentNode> children) {
		this.children = children;
		return this;
	}
	
	@Override
	public String getUILabel() {
		return name;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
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
		ComponentNode other = (ComponentNode) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}
	
	public String getDisplayName() {
		return type == null ? name : type.name();
	}

	public boolean isFolder() {
		return folder;
	}

	public ComponentNode setFolder(boolean folder) {
		this.folder = folder;
		return this;
	}
}
