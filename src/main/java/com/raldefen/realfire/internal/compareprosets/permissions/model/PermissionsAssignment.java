/*
 * Holds one grid cell: whether one permission field is enabled for one profile or permission set.
 * It also keeps the value the cell started with and the error messages from the last save.
 * isUpdated compares the current value with that starting value, and the fluent setters let
 * callers chain calls.
 */
package com.raldefen.realfire.internal.compareprosets.permissions.model;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;

import java.util.ArrayList;
import java.util.List;

public class PermissionsAssignment {
	private String prosetId;
	/**
	 * Transient, so it is left out of Java serialization and by libraries that honour the
	 * modifier.
	 */
	private transient SalesforceConnection connection;
	private ProsetType prosetType;

	private String field;

	private boolean enabled;
	/**
	 * Starts empty, so isErrored is false until errors are set or added; passing null to setErrors
	 * would make isErrored throw.
	 */
	private List<String> errors = new ArrayList<>();

	/**
	 * Defaults to false and is not set by either constructor, so an assignment built with enabled
	 * true counts as updated until setInitialValue(true) is called.
	 */
	private boolean initialValue;

	public PermissionsAssignment(){};

	public PermissionsAssignment(ProsetType prosetType, String assignmentId, String field, boolean enabled) {
		this.prosetType = prosetType;
		// The assignmentId parameter is stored as the proset id.
		this.prosetId = assignmentId;
		this.field = field;
		this.enabled = enabled;
	}

	public String getProsetId() {
		return prosetId;
	}

	public PermissionsAssignment setProsetId(String assigneeId) {
		this.prosetId = assigneeId;
		return this;
	}

	public List<String> getErrors() {
		return errors;
	}

	public PermissionsAssignment setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}

	public boolean isErrored() {
		return !errors.isEmpty();
	}

	public void clearErrors() {
		errors.clear();
	}

	public String getField() {
		return field;
	}

	public PermissionsAssignment setField(String field) {
		this.field = field;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public PermissionsAssignment setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public boolean isInitialValue() {
		return initialValue;
	}

	public PermissionsAssignment setInitialValue(boolean initialValue) {
		this.initialValue = initialValue;
		return this;
	}

	public boolean isUpdated() {
		// True only when the two values differ; for example, enabled true with initial false gives
		// true, and both true gives false.
		return enabled ^ initialValue;
	}

	public ProsetType getProsetType() {
		return prosetType;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public PermissionsAssignment setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}
}
