/*
 * Represents one metadata component with its type, id, full name and label. The group and the
 * connection provider are transient and hidden from JSON, so they are not serialized. After a
 * read, wireUpHierarchy links the component back to its group. getConnection tries the provider
 * first and falls back to the group. getAbsoluteName builds on that connection to make a name that
 * is unique across connections.
 */
package com.raldefen.realfire.ui.model;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.model.ComponentType;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One metadata component of a connection, held in a ComponentGroup. Its connection comes from the
 * provider it was created with, or else from its group.
 */
public class Component extends RemoteDetailsObject implements ConnectionProvider {

	private ComponentType type = null;
	private String id = null;
	private String fullName = null;
	private String label = null;

	/**
	 * Not serialized; wireUpHierarchy sets it again after the component is read.
	 */
	private transient ComponentGroup group = null;
	/**
	 * Set only by the provider constructor; it takes precedence over the group as the connection
	 * source.
	 */
	private transient ConnectionProvider connectionProvider = null;

	public Component() {
	}

	public Component(ComponentGroup group, String fullName) {
		this.group = group;
		this.fullName = fullName;
		if (group != null) {
			// Takes the group's type; the provider constructor leaves type null.
			this.type = group.getType();
		}
	}

	public Component(ConnectionProvider connectionProvider, String fullName) {
		this.connectionProvider = connectionProvider;
		this.fullName = fullName;
	}

	public ComponentType getType() {
		return type;
	}

	public void setType(ComponentType type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@JsonIgnore
	public ComponentGroup getGroup() {
		return group;
	}

	/**
	 * A type set earlier is kept; only a missing one is taken from the group.
	 */
	public void setGroup(ComponentGroup group) {
		this.group = group;
		// a component made without a type (a CustomLabel) takes its group's
		if (group != null && type == null) {
			this.type = group.getType();
		}
	}

	@JsonIgnore
	@Override
	public SalesforceConnection getConnection() {
		// A component with neither a provider nor a group has no connection.
		if (connectionProvider != null) {
			return connectionProvider.getConnection();
		}
		return group == null ? null : group.getConnection();
	}

	/**
	 * The full name prefixed with the connection's name, unique across connections.
	 */
	@JsonIgnore
	public String getAbsoluteName() {
		SalesforceConnection connection = getConnection();
		// For example, connection dev and full name Account.Name give dev.Account.Name. Without a
		// connection, only the full name is returned.
		return connection == null ? getFullName() : connection.getName() + "." + getFullName();
	}

	/**
	 * A plain component carries all its details itself.
	 */
	@JsonIgnore
	@Override
	public boolean isDetailsAvailable() {
		return true;
	}

	/**
	 * Links this component to the group it was read into.
	 */
	public void wireUpHierarchy(ComponentGroup group) {
		setGroup(group);
	}

	@Override
	public String toString() {
		return "Component [" + type + " " + fullName + "]";
	}
}
