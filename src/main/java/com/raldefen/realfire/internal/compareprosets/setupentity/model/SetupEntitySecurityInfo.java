/*
 * Bundles one connection's setup entities of a single type, the prosets and their access rows in
 * one chainable holder.
 */
package com.raldefen.realfire.internal.compareprosets.setupentity.model;

import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one connection's setup entities of one type, prosets and their SetupEntityAccess rows. Getters return the live lists and setters keep the given list.
 */
public class SetupEntitySecurityInfo {

	/**
	 * The lists start empty, so a holder never hands out null before loading.
	 */
	private List<SetupEntity> entities = new ArrayList<>();
	private List<Proset> prosets = new ArrayList<>();
	private List<SetupEntityAssignment> assignments = new ArrayList<>();

	public List<SetupEntity> getEntities() {
		return entities;
	}

	public SetupEntitySecurityInfo setEntities(List<SetupEntity> entities) {
		// Stores the given reference, null included, and returns this so all three lists can be
		// set in one chain.
		this.entities = entities;
		return this;
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	public SetupEntitySecurityInfo setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}

	public List<SetupEntityAssignment> getAssignments() {
		return assignments;
	}

	public SetupEntitySecurityInfo setAssignments(List<SetupEntityAssignment> assignments) {
		this.assignments = assignments;
		return this;
	}
}
