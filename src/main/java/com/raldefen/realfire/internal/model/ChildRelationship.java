/*
 * Pairs a ChildField with the ObjectComponent that owns it and exposes the relationship's
 * properties by delegating to that ChildField. Detail-status queries go to childObject and return
 * false while it is null. Equality and hashing use the owner's absolute name joined to the child
 * sObject name. getUIText formats the relationship for display.
 */
package com.raldefen.realfire.internal.model;

import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.ui.model.ObjectComponent;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.ui.progress.PendingUpdateAdapter;

public class ChildRelationship {
	
	private ChildField childRel = null;
	/**
	 * Created by the field initializer in both constructors and never reassigned, so it is never
	 * null.
	 */
	private transient PendingUpdateAdapter loader = new PendingUpdateAdapter();
	private transient ObjectComponent object = null;
	private transient ObjectComponent childObject = null;
	
	/**
	 * Leaves object null, so setObject must be called before hashCode or equals, because both go
	 * through getUniqueName.
	 */
	public ChildRelationship() {
		this.childRel = new ChildField();
	}
	
	public ChildRelationship(ChildField childRel, ObjectComponent obj) {
		this.childRel = childRel;
		this.object = obj;
	}

	public ObjectComponent getChildObject() {
		return childObject;
	}

	public ChildField getChildRel() {
		return childRel;
	}

	public boolean isCascadeDelete() {
		return childRel.isCascadeDelete();
	}

	public String getChildSObject() {
		return childRel.getChildSObject();
	}
	
	public boolean isDeprecatedAndHidden() {
		return childRel.isDeprecatedAndHidden();
	}

	public String getField() {
		return childRel.getField();
	}

	public String getRelationshipName() {
		return childRel.getRelationshipName();
	}
	
	public boolean isDetailsAvailable() {
		if(getChildObject() != null) {
			return getChildObject().isDetailsAvailable();
		}
		return false;
	}
	
	public PendingUpdateAdapter getLoader() {
		return loader;
	}
	
	public boolean isDetailsBeingRetrived() {
		if(getChildObject() != null) {
			return getChildObject().isDetailsBeingRetrieved();
		}
		return false;
	}
	
	@JsonIgnore
	private String getUniqueName() {
		return this.object.getAbsoluteName() + "." + childRel.getChildSObject();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getUniqueName() == null) ? 0 : getUniqueName().hashCode());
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
		ChildRelationship other = (ChildRelationship) obj;
		if (loader == null) {
			if (other.loader != null)
				return false;
		} else if (!getUniqueName().equals(other.getUniqueName()))
			return false;
		return true;
	}

	public void setObject(ObjectComponent obj) {
		this.object = obj;
	}
	
	
	/**
	 * With relationship name "Contacts", child sObject "Contact" and field "AccountId", the result
	 * is "Contacts (Contact.AccountId)"; with an empty name and field it is just "(Contact)".
	 */
	public String getUIText() {
		ObjectComponent objMeta = null;
		StringBuilder text = new StringBuilder();
		if (StringUtils.isNotEmpty(getRelationshipName())) {
			text.append(getRelationshipName()).append(" ");
		}
		text.append("(").append(getChildSObject()).append(StringUtils.isEmpty(getField()) ? "" : "." + getField()).append(")");
		return text.toString();
	}

}
