/*
 * Holds the metadata of one component record: ids, name, namespace, creator and last modifier with
 * their timestamps, and the connection it belongs to. Every setter returns this, so the fields can
 * be filled in one chained expression. The connection is kept two ways: connectionId is an
 * ordinary field, while the live SalesforceConnection object is transient.
 */
package com.raldefen.realfire.internal.connection.model.sobject;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

import java.time.ZonedDateTime;

public class Component implements ConnectionProvider {
	private String connectionId;
	private String id;
	private String name;
	private String namespace;
	private String createdById;
	private String createdByName;
	private ZonedDateTime createdDate;
	private String lastModifiedById;
	private String lastModifiedByName;
	private ZonedDateTime lastModifiedDate;

	/**
	 * Transient, so serializers that honour the modifier skip it. A restored object then returns
	 * null from getConnection until setConnection is called again, while connectionId keeps its
	 * value.
	 */
	private transient SalesforceConnection connection;
	
	public String getId() {
		return id;
	}

	public Component setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public Component setName(String name) {
		this.name = name;
		return this;
	}

	public String getCreatedById() {
		return createdById;
	}

	public Component setCreatedById(String createdById) {
		this.createdById = createdById;
		return this;
	}

	public String getCreatedByName() {
		return createdByName;
	}

	public Component setCreatedByName(String createdByName) {
		this.createdByName = createdByName;
		return this;
	}

	public ZonedDateTime getCreatedDate() {
		return createdDate;
	}

	public Component setCreatedDate(ZonedDateTime createdDate) {
		this.createdDate = createdDate;
		return this;
	}

	public String getLastModifiedById() {
		return lastModifiedById;
	}

	public Component setLastModifiedById(String lastModifiedById) {
		this.lastModifiedById = lastModifiedById;
		return this;
	}

	public String getLastModifiedByName() {
		return lastModifiedByName;
	}

	public Component setLastModifiedByName(String lastModifiedByName) {
		this.lastModifiedByName = lastModifiedByName;
		return this;
	}

	public ZonedDateTime getLastModifiedDate() {
		return lastModifiedDate;
	}

	public Component setLastModifiedDate(ZonedDateTime lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
		return this;
	}

	public String getNamespace() {
		return namespace;
	}

	public Component setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	/**
	 * Satisfies ConnectionProvider with whatever setConnection stored, or null if it was never
	 * set.
	 */
	@Override
	public SalesforceConnection getConnection() {
		return connection;
	}
	
	public Component setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	public String getConnectionId() {
		return connectionId;
	}

	/**
	 * Stores only the id; it does not look up or set the connection object.
	 */
	public Component setConnectionId(String connId) {
		connectionId = connId;
		return this;
	}
}
