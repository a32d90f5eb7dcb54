/*
 * Holds one profile or permission set read from a connection, as a mutable bean whose setters
 * return this so calls can be chained. Two instances are equal when they share both connectionId
 * and id, so the same id seen through two connections counts as two entries. The type decides
 * isProfile, isPermset and part of the display label, so it must be set before those are called.
 * The live connection object is kept alongside the serializable connectionId.
 */
package com.raldefen.realfire.internal.prosetgroups.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.time.ZonedDateTime;

public class Proset implements UILabelProvider {
	private String name;
	private String namespace;
	private String description;
	private String createdBy;
	private ZonedDateTime createdDate;

	private String modifiedBy;
	private ZonedDateTime modifiedDate;

	private ProsetType type;
	private boolean custom;
	private String label;
	private String id;
	private String license;
	private String permsetId;
	private String connectionId;
	private int assignedUsers;

	/**
	 * Being transient, this field is skipped by Java serialization; only connectionId survives, so
	 * a restored instance has a null connection until setConnection is called again.
	 */
	private transient SalesforceConnection connection;

	public String getNamespace() {
		return namespace;
	}

	public Proset setNamespace(String namespacePrefix) {
		this.namespace = namespacePrefix;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public Proset setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Proset setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
		return this;
	}

	public ZonedDateTime getCreatedDate() {
		return createdDate;
	}

	public Proset setCreatedDate(ZonedDateTime createdDate) {
		this.createdDate = createdDate;
		return this;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public Proset setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
		return this;
	}

	public ZonedDateTime getModifiedDate() {
		return modifiedDate;
	}

	public Proset setModifiedDate(ZonedDateTime modifiedDate) {
		this.modifiedDate = modifiedDate;
		return this;
	}

	public Proset() {
	}

	public Proset(ProsetType pType, String pName, boolean pCustom) {
		this.type = pType;
		this.name = pName;
		this.custom = pCustom;
	}

	public String getName() {
		return name;
	}

	public Proset setName(String name) {
		this.name = name;
		return this;
	}

	public ProsetType getType() {
		return type;
	}

	public Proset setType(ProsetType type) {
		this.type = type;
		return this;
	}

	public boolean isCustom() {
		return custom;
	}

	public Proset setCustom(boolean custom) {
		this.custom = custom;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public Proset setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getId() {
		return id;
	}

	public Proset setId(String id) {
		this.id = id;
		return this;
	}

	public String getLicense() {
		return license;
	}

	public Proset setLicense(String licenseType) {
		this.license = licenseType;
		return this;
	}

	/**
	 * Delegates to the type, so an instance built with the no-arg constructor and never given a
	 * type throws NullPointerException here and in isPermset.
	 */
	public boolean isProfile() {
		return this.type.isProfile();
	}

	public boolean isPermset() {
		return this.type.isPermset();
	}

	/**
	 * Builds two lines: the decoded label, then the type label in parentheses, with an asterisk
	 * for non-custom entries and the license appended when it is not blank. For example, label
	 * "Sales Rep", a standard profile and license "Salesforce" give "Sales Rep\n(Profile* -
	 * Salesforce)". The trim removes only leading and trailing whitespace, never the inner
	 * newline.
	 */
	@Override
	public String getUILabel() {
		String lbl = Dtils.urlDecode(this.getLabel());
		lbl += "\n" + "(" + type.getLabel() + (isCustom() ? "" : "*");
		if (Dtils.isNotBlank(getLicense())) {
			lbl += " - " + this.getLicense();
		}
		lbl += ")";
		return lbl.trim();
	}

	public String getPermsetId() {
		return permsetId;
	}

	public Proset setPermsetId(String permsetId) {
		this.permsetId = permsetId;
		return this;
	}

	public boolean isSystemAdmin() {
		// Only an exact, case-insensitive match on the whole label counts, so "system
		// administrator" matches but "Custom Admin" does not; a null label gives false because
		// equalsIgnoreCase(null) is false.
		if ("System Administrator".equalsIgnoreCase(label) || "Admin".equalsIgnoreCase(label)) {
			return true;
		}
		return false;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public Proset setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public Proset setConnectionId(String connectionId) {
		this.connectionId = connectionId;
		return this;
	}

	/**
	 * Uses exactly the fields that equals compares, so equal instances hash alike; changing id or
	 * connectionId while the instance sits in a hash-based set or map strands it under its old
	 * hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connectionId == null) ? 0 : connectionId.hashCode());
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
		Proset other = (Proset) obj;
		if (connectionId == null) {
			if (other.connectionId != null)
				return false;
		} else if (!connectionId.equals(other.connectionId))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The id is left out, so two unequal instances with the same connection, name and type
		// print identically.
		return "Proset [connId=" + connectionId + ", name=" + name + ", type=" + type + "]";
	}

	public int getAssignedUsers() {
		return assignedUsers;
	}

	public Proset setAssignedUsers(int assignedUsers) {
		this.assignedUsers = assignedUsers;
		return this;
	}

}
