/*
 * Holds one child relationship as Jackson reads it from a describe, plus two runtime links: the
 * connection used to look up the child object's summary, and the SobjectDetails that owns the
 * relationship. Unknown JSON keys are skipped, and every setter returns this so the links can be
 * set in one chain.
 */
package com.raldefen.realfire.internal.connection.model.sobject;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A child relationship of an sObject describe. The connection and the owning object are set after
 * the describe and are not serialized.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChildField implements UILabelProvider {
	private boolean cascadeDelete;
	private String childSObject;
	private boolean deprecatedAndHidden;
	private String field;
	private String relationshipName;
	private boolean restrictedDelete;

	public boolean isCascadeDelete() {
		return cascadeDelete;
	}

	public ChildField setCascadeDelete(boolean cascadeDelete) {
		this.cascadeDelete = cascadeDelete;
		return this;
	}

	public String getChildSObject() {
		return childSObject;
	}

	public ChildField setChildSObject(String childSObject) {
		this.childSObject = childSObject;
		return this;
	}

	public boolean isDeprecatedAndHidden() {
		return deprecatedAndHidden;
	}

	public ChildField setDeprecatedAndHidden(boolean deprecatedAndHidden) {
		this.deprecatedAndHidden = deprecatedAndHidden;
		return this;
	}

	public String getField() {
		return field;
	}

	public ChildField setField(String field) {
		this.field = field;
		return this;
	}

	public String getRelationshipName() {
		return relationshipName;
	}

	public ChildField setRelationshipName(String relationshipName) {
		this.relationshipName = relationshipName;
		return this;
	}

	public boolean isRestrictedDelete() {
		return restrictedDelete;
	}

	public ChildField setRestrictedDelete(boolean restrictedDelete) {
		this.restrictedDelete = restrictedDelete;
		return this;
	}
	private transient SalesforceConnection connection;
	/**
	 * Back-reference to the owning describe; null until setObject is called.
	 */
	private transient SobjectDetails object;

	@JsonIgnore
	public SalesforceConnection getConnection() {
		return connection;
	}

	public ChildField setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	@JsonIgnore
	public SobjectDetails getObject() {
		return object;
	}

	public ChildField setObject(SobjectDetails object) {
		this.object = object;
		return this;
	}

	/** Summary of the child object, or null when there is no connection or the object is unknown. */
	@JsonIgnore
	public SobjectSummary getChildObject() {
		// Both checks run before the lookup, so a relationship without a child object name never
		// queries the connection.
		if (connection == null || childSObject == null)
			return null;
		return connection.getSobjectSummary(childSObject);
	}

	/** E.g. "Contacts (Contact.AccountId)"; relationships without a name show only the field. */
	@Override
	public String getUILabel() {
		// With relationshipName null, childSObject Task and field WhatId the label is "
		// (Task.WhatId)", keeping the leading space; a null childSObject or field shows as the
		// word null.
		return (relationshipName == null ? "" : relationshipName) + " (" + childSObject + "." + field + ")";
	}
}
