/*
 * Holds the workspace's list of recently opened objects as a JSON-serializable bean. Readers get
 * the live list, and the setter always leaves a non-null list behind.
 */
package com.raldefen.realfire.internal.view.recentobjects.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * The recently opened objects list as stored in the workspace, most recent first.
 */
public class RecentObjectsContent implements JsonSerializable {

	/**
	 * Starts empty, so a workspace file without entries still yields a usable list.
	 */
	private List<RecentObjectEntry> entries = new ArrayList<>();

	/**
	 * Returns the stored list itself, so callers that reorder or trim it change this content
	 * directly.
	 */
	public List<RecentObjectEntry> getEntries() {
		return entries;
	}

	/** Keeps a modifiable copy, so the list can be reordered and trimmed in place. */
	public RecentObjectsContent setEntries(List<RecentObjectEntry> entries) {
		// A null argument becomes an empty list.
		this.entries = entries == null ? new ArrayList<>() : new ArrayList<>(entries);
		return this;
	}
}
