/*
 * One metadata item's active flag, identified by its type, sobject and name, as stored inside a
 * saved state. Every setter returns this so calls can be chained.
 */
package com.raldefen.realfire.internal.metadata.actionstoggler.model;

import com.raldefen.common.sfdc.model.MetadataType;

public class ActionsSavedStateItem {
	private MetadataType type;
	private String sobject;
	private String name;
	private boolean active;
	
	
	public MetadataType getType() {
		return type;
	}
	public ActionsSavedStateItem setType(MetadataType type) {
		this.type = type;
		return this;
	}
	public String getName() {
		return name;
	}
	public ActionsSavedStateItem setName(String name) {
		this.name = name;
		return this;
	}
	public boolean isActive() {
		return active;
	}
	public ActionsSavedStateItem setActive(boolean active) {
		this.active = active;
		return this;
	}
	public String getSobject() {
		return sobject;
	}
	public ActionsSavedStateItem setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}
}
