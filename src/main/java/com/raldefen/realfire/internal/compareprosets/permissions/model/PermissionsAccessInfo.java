/*
 * Bundles one connection's permission fields of Profile and of PermissionSet, each keyed by field
 * name, with the prosets and their permission assignments, in one chainable holder.
 */
package com.raldefen.realfire.internal.compareprosets.permissions.model;

import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one connection's permission fields of Profile and PermissionSet (by field name), prosets and their values.
 */
public class PermissionsAccessInfo {

	/**
	 * Keyed by field name; it starts empty, so lookups made before loading find nothing instead of
	 * failing on null.
	 */
	private Map<String, SobjectField> profilesPermissionFieldsMap = new HashMap<>();
	/**
	 * A separate map for PermissionSet's fields, keyed the same way as the profile map.
	 */
	private Map<String, SobjectField> permsetPermissionFieldsMap = new HashMap<>();
	private List<Proset> prosets = new ArrayList<>();
	/**
	 * Both lists start empty, so the getters return an empty list rather than null until a setter
	 * runs.
	 */
	private List<PermissionsAssignment> assignments = new ArrayList<>();

	public Map<String, SobjectField> getProfilesPermissionFieldsMap() {
		return profilesPermissionFieldsMap;
	}

	public PermissionsAccessInfo setProfilesPermissionFieldsMap(Map<String, SobjectField> profilesPermissionFieldsMap) {
		// Setters keep the given map or list itself and return this for chaining, so later changes
		// to it show through the getters.
		this.profilesPermissionFieldsMap = profilesPermissionFieldsMap;
		return this;
	}

	public Map<String, SobjectField> getPermsetPermissionFieldsMap() {
		return permsetPermissionFieldsMap;
	}

	public PermissionsAccessInfo setPermsetPermissionFieldsMap(Map<String, SobjectField> permsetPermissionFieldsMap) {
		this.permsetPermissionFieldsMap = permsetPermissionFieldsMap;
		return this;
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	public PermissionsAccessInfo setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}

	public List<PermissionsAssignment> getAssignments() {
		return assignments;
	}

	public PermissionsAccessInfo setAssignments(List<PermissionsAssignment> assignments) {
		this.assignments = assignments;
		return this;
	}
}
