/*
 * Collects fetched permission data for each connection and answers questions across all of them.
 * getPermissionFieldsMap merges field definitions by name, taking profile fields only when a
 * profile is among the prosets and permission set fields only when a permission set is.
 * getAssignments puts every connection's assignments into one list. setProsets must be called
 * before getPermissionFieldsMap, since that method loops over the list.
 */
package com.raldefen.realfire.internal.compareprosets.permissions.model;

import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalPermissionsAccessInfo {
	/**
	 * One entry per connection; adding the same connection again replaces its earlier info.
	 */
	private Map<SalesforceConnection, PermissionsAccessInfo> infoByConnMap = new HashMap<>();
	private List<Proset> prosets;

	public void add(SalesforceConnection conn, PermissionsAccessInfo perms) {
		infoByConnMap.put(conn, perms);
	}

	public Map<String, SobjectField> getPermissionFieldsMap() {
		Map<String, SobjectField> map = new StringMap<>();

		boolean hasProfiles = false;
		boolean hasPermsets = false;
		// For example, one profile and no permission sets gives hasProfiles true and hasPermsets
		// false, so only profile fields are merged.
		for(Proset proset: prosets) {
			if(proset.isProfile()) {
				hasProfiles = true;
			}
			if(proset.isPermset()) {
				hasPermsets = true;
			}
		}
		for(SalesforceConnection conn: infoByConnMap.keySet()) {
			PermissionsAccessInfo info = infoByConnMap.get(conn);
			if(hasProfiles) {
				for(String name: info.getProfilesPermissionFieldsMap().keySet()) {
					// A field name seen again from another connection or kind overwrites the
					// earlier entry. HashMap iteration order is unspecified, so which entry is
					// kept is not fixed.
					map.put(name, info.getProfilesPermissionFieldsMap().get(name));
				}
			}
			if(hasPermsets) {
				for(String name: info.getPermsetPermissionFieldsMap().keySet()) {
					map.put(name, info.getPermsetPermissionFieldsMap().get(name));
				}
			}
		}
		return map;
	}

	public List<PermissionsAssignment> getAssignments() {
		List<PermissionsAssignment> assignments = new ArrayList<>();
		for(SalesforceConnection conn: infoByConnMap.keySet()) {
			assignments.addAll(infoByConnMap.get(conn).getAssignments());
		}
		return assignments;
	}

	public boolean isFieldApplicable(Proset proset, SobjectField sobjectField) {
		// Precondition: the proset's connection must have been added, or info is null and the next
		// line throws.
		PermissionsAccessInfo info = infoByConnMap.get(proset.getConnection());
		return (proset.getType().isProfile()) ? info.getProfilesPermissionFieldsMap().containsKey(sobjectField.getName()) : info.getPermsetPermissionFieldsMap().containsKey(sobjectField.getName());
	}

	public void setProsets(List<Proset> prosets) {
		this.prosets = prosets;
	}

	public List<Proset> getProsets() {
		return prosets;
	}
}
