/*
 * Holds a list of field groups plus the id of the last one used, as one JSON-serializable object.
 */
package com.raldefen.realfire.internal.fieldgroup.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The saved field groups of one object of a connection, and the one used last.
 */
public class FieldGroups implements JsonSerializable {

	private List<FieldGroup> fieldGroups = new ArrayList<>();
	/**
	 * Stored as given; nothing here checks that it names a group in the list.
	 */
	private String lastUsedFieldGroupId;

	public List<FieldGroup> getFieldGroups() {
		// Returns the live list, so a caller's changes alter this object.
		return fieldGroups;
	}

	/** Keeps a modifiable copy, so groups can be added to it later. */
	public FieldGroups setFieldGroups(List<FieldGroup> fieldGroups) {
		this.fieldGroups = fieldGroups == null ? new ArrayList<>() : new ArrayList<>(fieldGroups);
		return this;
	}

	public String getLastUsedFieldGroupId() {
		return lastUsedFieldGroupId;
	}

	public FieldGroups setLastUsedFieldGroupId(String lastUsedFieldGroupId) {
		this.lastUsedFieldGroupId = lastUsedFieldGroupId;
		return this;
	}

	/** Sorts the groups in their natural order (FieldGroup.compareTo). */
	public void sortFieldGroups() {
		// Sorts in place, so callers that already hold the list from getFieldGroups see the new
		// order.
		Collections.sort(fieldGroups);
	}
}
