/*
 * Holds an object name and a list of field names to preview for it. Equality and hashing use only
 * a timestamp id assigned at creation, so two instances with the same object and fields are still
 * unequal. addFields merges new names into the list and removes repeats.
 */
package com.raldefen.realfire.internal.recordpreview.model;

import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RecordPreviewFields {
	/**
	 * Assigned once per instance from UiUtils.timestamp(); it is the only input to hashCode and
	 * equals.
	 */
	private String id = UiUtils.timestamp();

	private String sobject;
	private List<String> fields = new ArrayList<>();

	public RecordPreviewFields() {
	}

	public RecordPreviewFields(String sobject, List<String> fields) {
		this.sobject = sobject;
		this.fields = fields;
	}

	public String getSobject() {
		return sobject;
	}

	public RecordPreviewFields setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	public List<String> getFields() {
		return fields;
	}

	public RecordPreviewFields setFields(List<String> name) {
		this.fields = name;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses only id, matching equals, so sobject and fields can change without moving the
		// instance in a hash set.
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
		RecordPreviewFields other = (RecordPreviewFields) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	/**
	 * The list given to the constructor or setFields is held as is, so addAll appends into that
	 * caller's list. The result is then replaced by a new list with first occurrences kept in
	 * order: [A, B] plus [B, C] gives [A, B, C].
	 */
	public void addFields(List<String> fields) {
		this.fields.addAll(fields);
		this.fields = this.fields.stream().distinct().collect(Collectors.toList());
	}
}
