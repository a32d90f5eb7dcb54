/*
 * Accumulates listed components across addAll calls, which skip a null list, and keeps the
 * connection they were listed from.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.sfdc.SfdcConn;

import java.util.ArrayList;
import java.util.List;

/**
 * Components found by one or more list requests, and the source they were listed from.
 */
public class MetadataListResult {
	private List<MetadataResource> components = new ArrayList<>();
	/**
	 * The transient modifier keeps the connection out of field-based serialization; only the
	 * components are carried.
	 */
	private transient SfdcConn connection;

	public List<MetadataResource> getComponents() {
		return components;
	}

	public MetadataListResult addAll(List<MetadataResource> resources) {
		if (resources != null)
			components.addAll(resources);
		return this;
	}

	public SfdcConn getConnection() {
		return connection;
	}

	public MetadataListResult setConnection(SfdcConn connection) {
		this.connection = connection;
		return this;
	}
}
