/*
 * Base for deployment entries arranged as a tree: a name, an id made from the "deployment-" prefix
 * plus a timestamp, and a list of child entries. Equality and hashing use only the id, so two
 * entries with the same id match even when their names differ.
 */
package com.raldefen.realfire.internal.deployments.model;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class DeploymentBase implements ChildrenProvider<DeploymentBase>{
	private String name;
	private String id = UiUtils.appendTimestamp("deployment-");
	
	/**
	 * Marked transient, so Java serialization leaves the children out; add appends to whichever
	 * list setChildren last stored.
	 */
	private transient List<DeploymentBase> children = new ArrayList<>();

	public List<DeploymentBase> getChildren() {
		return this.children;
	}

	public void setChildren(List<DeploymentBase> children) {
		this.children = children;
	}

	public String getName() {
		return name;
	}

	public DeploymentBase setName(String jobName) {
		this.name = jobName;
		return this;
	}
	
	public void add(DeploymentBase child) {
		this.children.add(child);
	}
	
	public String getId() {
		return id;
	}

	public DeploymentBase setId(String rfeId) {
		this.id = rfeId;
		return this;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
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
		DeploymentBase other = (DeploymentBase) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MetadataJobBase [" + name + "]";
	}
}
