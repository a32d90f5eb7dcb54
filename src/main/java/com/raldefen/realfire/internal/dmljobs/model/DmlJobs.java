/*
 * Wraps the list of DML jobs as one JSON-serializable object.
 */
package com.raldefen.realfire.internal.dmljobs.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * The DML jobs of the workspace, as stored in the DML executions file.
 */
public class DmlJobs implements JsonSerializable {

	private List<DmlJob> items = new ArrayList<>();

	public List<DmlJob> getItems() {
		return items;
	}

	/** Keeps a modifiable copy, so jobs can be added and the list sorted in place. */
	public DmlJobs setItems(List<DmlJob> items) {
		this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
		return this;
	}

	/**
	 * Appends to the list held here, which after setItems is a private copy, so the caller's list
	 * stays unchanged.
	 */
	public DmlJobs add(DmlJob job) {
		items.add(job);
		return this;
	}
}
