/*
 * Holds one group of object names picked together, always as a non-null list.
 */
package com.raldefen.realfire.internal.common.widgets.objectpicker.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * One picked set of objects in the picker history: the object names picked together.
 */
public class ObjectPickerEntry implements JsonSerializable {

	private List<String> sobjects = new ArrayList<>();

	public ObjectPickerEntry() {
	}

	public ObjectPickerEntry(List<String> sobjects) {
		// Copies the list so the caller's later changes don't reach the entry; null gives an empty
		// list.
		this.sobjects = sobjects == null ? new ArrayList<>() : new ArrayList<>(sobjects);
	}

	public List<String> getSobjects() {
		return sobjects;
	}

	public void setSobjects(List<String> sobjects) {
		// Unlike the constructor, this keeps the given list itself rather than a copy.
		this.sobjects = sobjects == null ? new ArrayList<>() : sobjects;
	}
}
