/*
 * Holds the per-object preview field entries as a JSON-serializable settings object; each mutator
 * returns this so calls can be chained, and setEntries never leaves the list null.
 */
package com.raldefen.realfire.internal.recordpreview.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields shown in record previews, one entry per object.
 */
public class RecordPreviewSettings implements JsonSerializable {

	/**
	 * Starts empty so addEntry and delete work on a fresh instance.
	 */
	private List<RecordPreviewFields> entries = new ArrayList<>();

	public List<RecordPreviewFields> getEntries() {
		return entries;
	}

	/** Keeps a modifiable copy of the given list. */
	public RecordPreviewSettings setEntries(List<RecordPreviewFields> entries) {
		this.entries = entries == null ? new ArrayList<>() : new ArrayList<>(entries);
		return this;
	}

	public RecordPreviewSettings addEntry(RecordPreviewFields entry) {
		entries.add(entry);
		return this;
	}

	/**
	 * List.removeAll drops every element equal to one in toDelete, repeated copies included;
	 * entries not in the list are ignored.
	 */
	public RecordPreviewSettings delete(List<RecordPreviewFields> toDelete) {
		entries.removeAll(toDelete);
		return this;
	}
}
