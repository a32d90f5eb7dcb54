/*
 * Describes a parent relationship by object name, relationship type and name, master-detail level
 * and label, with fluent setters for the parent name, label and connection. getUIText and
 * getUILabel build display strings from these values. getParentObject fetches the parent summary
 * once through the connection of the attached SobjectDetails and then keeps it. The detail-status
 * methods always report false.
 */
package com.raldefen.realfire.internal.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.ui.progress.PendingUpdateAdapter;

public class ParentField implements UILabelProvider {
	
	private String parentObjectName;
	private String objectName = null;
	private String relationshipType = null;
	private String relationshipName = null;
	private String masterDetailLevel = null;
	private String label;
	private PendingUpdateAdapter loader = new PendingUpdateAdapter();
	
	private transient SalesforceConnection connection;
	private transient SobjectSummary parentObject = null;
	private transient SobjectDetails object = null;
	
	public ParentField() {	}
	
	public ParentField(String objName, String relationshipType, String relationshipName, String masterDetailLevel) {
		this.objectName = objName;
		this.relationshipType = relationshipType;
		this.relationshipName = relationshipName;
		this.masterDetailLevel = masterDetailLevel;
	}
	
	/**
	 * Always false; no retrieval is tracked here.
	 */
	@JsonIgnore
	public boolean isDetailsBeingRetrived() {
		return false;
	}
	
	@JsonIgnore
	public PendingUpdateAdapter getLoader() {
		return loader;
	}

	@JsonIgnore
	public SobjectSummary getParentObject() {
		if(parentObject == null) {
			parentObject = object.getConnection().getSobjectSummary(this.parentObjectName);	
		}
		return parentObject;
	}
	
	public SobjectDetails getObject() {
		return object;
	}

	public void setObject(SobjectDetails object) {
		this.object = object;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getRelationshipType() {
		return relationshipType;
	}

	public void setRelationshipType(String relationshipType) {
		this.relationshipType = relationshipType;
	}

	public String getRelationshipName() {
		return relationshipName;
	}

	public void setRelationshipName(String relationshipName) {
		this.relationshipName = relationshipName;
	}

	public String getMasterDetailLevel() {
		return masterDetailLevel;
	}

	public void setMasterDetailLevel(String masterDetailLevel) {
		this.masterDetailLevel = masterDetailLevel;
	}
	
	@JsonIgnore
	public boolean isDetailsAvailable() {
		getObject();
		return false;
	}
	
	/**
	 * Relationship name "Owner" with object name "User" gives "Owner (User)"; an empty or null
	 * name gives "(User)".
	 */
	public String getUIText() {
		if (StringUtils.isNotEmpty(getRelationshipName())) {
			return getRelationshipName() + " (" + getObjectName() + ")";
		} else {
			return "(" + getObjectName() + ")";
		}
	}
	
	public String getParentObjectName() {
		return parentObjectName;
	}

	/**
	 * Returns this so that setters can be chained, as do setLabel and setConnection.
	 */
	public ParentField setParentObjectName(String parentObjectName) {
		this.parentObjectName = parentObjectName;
		return this;
	}
	

	@Override
	public String getUILabel() {
		return Dtils.emptyIfNull(getLabel()) + " (" + Dtils.emptyIfNull(getRelationshipName())+ " - " + getObjectName() +")";
	}

	public String getLabel() {
		return label;
	}

	public ParentField setLabel(String label) {
		this.label = label;
		return this;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public ParentField setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}
}
