/*
 * Merges per-connection FieldSecurityInfo results into one model covering all connections. Fields
 * are deduplicated by full name and objects by object name, and both are then sorted by UI label
 * ignoring case. Permissions are concatenated from every connection without deduplication. The
 * proset list is stored exactly as it is given.
 */
package com.raldefen.realfire.internal.compareprosets.fields.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.compareprosets.objects.model.SecuritySobject;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Merged global model of field securities
 * 
 */
public class GlobalFieldSecurityInfo {
	/**
	 * One info per connection; calling add again with the same connection replaces the earlier
	 * info.
	 */
	private Map<SalesforceConnection, FieldSecurityInfo> connsMap = new HashMap<>();
	private List<Proset> prosets;

	public void add(SalesforceConnection conn, FieldSecurityInfo info) {
		connsMap.put(conn, info);
	}

	public List<SecurityField> getFields() {
		StringMap<SecurityField> map = new StringMap<>();
		for (SalesforceConnection conn : connsMap.keySet()) {

			for (SecurityField secField : connsMap.get(conn).getFields()) {
				// When two connections report the same full name, the entry seen later wins, and
				// HashMap iteration order is unspecified.
				map.put(secField.getFullName(), secField);
			}
		}
		return map.values().stream()//
				.sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel()))//
				.collect(Collectors.toList());
	}

	public List<SecuritySobject> getSobjects() {
		StringMap<SecuritySobject> map = new StringMap<>();
		for (SalesforceConnection conn : connsMap.keySet()) {
			// Objects come from each connection's field loader rather than from the stored
			// FieldSecurityInfo; only the connection keys of connsMap are used. The first field
			// seen for an object supplies that object's label.
			for (SecurityField field : conn.getComparisonManager().getFieldLoader().getFieldsByName().values()) {
				if (!map.containsKey(field.getSobjectName())) {
					SecuritySobject sobj = new SecuritySobject();
					sobj.setLabel(field.getSobjectLabel());
					sobj.setName(field.getSobjectName());
					map.put(sobj.getName(), sobj);
				}
			}
		}
		return map.values().stream()//
				.sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel()))//
				.collect(Collectors.toList());
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	public GlobalFieldSecurityInfo setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}

	public List<FieldPermission> getPermissions() {
		List<FieldPermission> permissions = new ArrayList<>();
		for (SalesforceConnection conn : connsMap.keySet()) {
			// Permissions are appended per connection in key-set order, so duplicates across
			// connections are kept.
			permissions.addAll(connsMap.get(conn).getPermissions());
		}
		return permissions;
	}

}
