/*
 * Holds one tab's visibility record for one profile or permission set: its id, the tab name,
 * whether it is default-on or deleted, and any save errors. Setters return the instance so calls
 * can be chained. The connection field is transient, so deepClone copies the rest through JSON and
 * then puts the same connection back on the copy.
 */
package com.raldefen.realfire.internal.compareprosets.tabs.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

public class TabAssignment {

	private transient SalesforceConnection connection;
	private String id;
	private String prosetId;
	private String tabName;
	private boolean deleted;
	private boolean defaultOn;
	private List<String> errors = new ArrayList<>();

	public TabAssignment() {
	}

	public TabAssignment(String tabName, String prosetId, boolean defaultOn) {
		this(null, tabName, prosetId, defaultOn);
	}

	public TabAssignment(String id, String tabName, String prosetId, boolean defaultOn) {
		this.id = id;
		this.prosetId = prosetId;
		this.tabName = tabName;
		this.defaultOn = defaultOn;
	}

	public String getProsetId() {
		return prosetId;
	}

	public TabAssignment setProsetId(String assigneeId) {
		this.prosetId = assigneeId;
		return this;
	}

	public String getTabName() {
		return tabName;
	}

	public TabAssignment setTabName(String tableName) {
		this.tabName = tableName;
		return this;
	}

	public String getId() {
		return id;
	}

	public TabAssignment setId(String id) {
		this.id = id;
		return this;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public TabAssignment setDeleted(boolean deleted) {
		this.deleted = deleted;
		return this;
	}

	public List<String> getErrors() {
		return errors;
	}

	public TabAssignment setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}

	/**
	 * True while any save error is recorded; clearErrors empties that same list in place, so a
	 * list obtained earlier from getErrors is emptied as well.
	 */
	public boolean isErrored() {
		return !errors.isEmpty();
	}

	public void clearErrors() {
		this.errors.clear();
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public TabAssignment setConnection(SalesforceConnection conn) {
		this.connection = conn;
		return this;
	}

	/**
	 * The JSON round trip skips the transient connection, so it is set again by hand, and the
	 * clone shares that connection object with the original.
	 */
	public TabAssignment deepClone() {
		TabAssignment clone = JsonMapper.INSTANCE.deepClone(this);
		clone.setConnection(this.connection);
		return clone;
	}

	public boolean isDefaultOn() {
		return defaultOn;
	}

	public TabAssignment setDefaultOn(boolean defaultOn) {
		this.defaultOn = defaultOn;
		return this;
	}

}
