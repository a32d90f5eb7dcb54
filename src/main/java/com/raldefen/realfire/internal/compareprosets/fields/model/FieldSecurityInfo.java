/*
 * Bundles the field permissions, fields and prosets fetched for one connection into a single
 * chainable holder.
 */
package com.raldefen.realfire.internal.compareprosets.fields.model;

import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one connection's fetched field permissions, fields and prosets. Getters return the live lists and setters keep the given list.
 */
public class FieldSecurityInfo {

	/**
	 * Each list starts empty, so a fresh holder never returns null before a setter is called.
	 */
	private List<FieldPermission> permissions = new ArrayList<>();
	private List<SecurityField> fields = new ArrayList<>();
	private List<Proset> prosets = new ArrayList<>();

	public List<FieldPermission> getPermissions() {
		return permissions;
	}

	public FieldSecurityInfo setPermissions(List<FieldPermission> permissions) {
		// Setters store the reference as given, including null, and return this so the three lists
		// can be set in one chained expression.
		this.permissions = permissions;
		return this;
	}

	public List<SecurityField> getFields() {
		return fields;
	}

	public FieldSecurityInfo setFields(List<SecurityField> fields) {
		this.fields = fields;
		return this;
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	public FieldSecurityInfo setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}
}
