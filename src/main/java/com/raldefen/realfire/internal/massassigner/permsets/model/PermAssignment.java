/*
 * One link between an assignee and a permission, holding the Salesforce assignment id when known
 * plus fields a save fills in, namely a deleted flag and error messages. The two-argument
 * constructor leaves id null. Setters return this for chaining.
 */
package com.raldefen.realfire.internal.massassigner.permsets.model;

import java.util.ArrayList;
import java.util.List;

public class PermAssignment {
	private String id; // Sf Assignment Id
	private String assigneeId;
	private String permId;
	// Fields for Save Response
	private boolean deleted;
	private List<String> errors = new ArrayList<>();

	public PermAssignment() {

	}

	public PermAssignment(String userId, String permSetId) {
		this.assigneeId = userId;
		this.permId = permSetId;
	}

	public PermAssignment(String id, String userId, String permSetId) {
		this.id = id;
		this.assigneeId = userId;
		this.permId = permSetId;
	}

	public String getAssigneeId() {
		return assigneeId;
	}

	public PermAssignment setAssigneeId(String assigneeId) {
		this.assigneeId = assigneeId;
		return this;
	}

	public String getPermId() {
		return permId;
	}

	public PermAssignment setPermId(String permId) {
		this.permId = permId;
		return this;
	}

	public String getId() {
		return id;
	}

	public PermAssignment setId(String id) {
		this.id = id;
		return this;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public PermAssignment setDeleted(boolean deleted) {
		this.deleted = deleted;
		return this;
	}

	public List<String> getErrors() {
		return errors;
	}

	/**
	 * The given list is kept as is, so clearErrors later empties that same list.
	 */
	public PermAssignment setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}

	/**
	 * True whenever the error list holds at least one message.
	 */
	public boolean isErrored() {
		return !errors.isEmpty();
	}

	public void clearErrors() {
		this.errors.clear();
	}


}
