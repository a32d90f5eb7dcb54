/*
 * Bundles one connection's tab records, prosets and tab assignments in one chainable holder.
 */
package com.raldefen.realfire.internal.compareprosets.tabs.model;

import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one connection's tabs, prosets and tab settings. Getters return the live lists and setters keep the given list.
 */
public class TabSecurityInfo {

	/**
	 * The tab records are kept in a field named entities. It starts empty, as do the other lists.
	 */
	private List<TabRecord> entities = new ArrayList<>();
	private List<Proset> prosets = new ArrayList<>();
	private List<TabAssignment> assignments = new ArrayList<>();

	public List<TabRecord> getEntities() {
		return entities;
	}

	public TabSecurityInfo setEntities(List<TabRecord> entities) {
		// Keeps the reference as given and returns this for chaining.
		this.entities = entities;
		return this;
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	public TabSecurityInfo setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}

	public List<TabAssignment> getAssignments() {
		return assignments;
	}

	public TabSecurityInfo setAssignments(List<TabAssignment> assignments) {
		this.assignments = assignments;
		return this;
	}
}
