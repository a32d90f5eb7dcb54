package com.raldefen.realfire.internal.compareprosets.setupentity.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds setup entity assignments information for one or more connections (orgs)
 */
public class GlobalSetupEntitySecurityInfo {
	// Setup entity security info by connection
	private Map<SalesforceConnection, SetupEntitySecurityInfo> infoByConnMap = new HashMap<>(); 

	/**
	 * Adds setup entity info to global results
	 */
	public void add(SalesforceConnection conn, SetupEntitySecurityInfo info) {
		// One info per connection. Adding the same connection again replaces the earlier info.
		infoByConnMap.put(conn, info);
	}

	/**
	 * Returns list of setup entities from all connections without any duplicates, sorted by label
	 */
	public List<SetupEntity> getEntities() {
		// Entities are keyed by full name, and the first one seen is kept. The connections are
		// iterated in HashMap order, so which org's instance is kept is not fixed.
		Map<String, SetupEntity> entitiesMap = new StringMap<>();

		for (SalesforceConnection conn: infoByConnMap.keySet()) {
			for (SetupEntity entity: infoByConnMap.get(conn).getEntities()) {
				if (!entitiesMap.containsKey(entity.getFullName())) {
					entitiesMap.put(entity.getFullName(), entity);
				}
			}	
		}
		
		// Sorted case-insensitively by UI label.
		return entitiesMap.values().stream().sorted((p1, p2) -> Dtils.compareStringsIgnoreCase(p1.getUILabel(), p2.getUILabel())).collect(Collectors.toList()); 
	}

	/**
	 * Returns list of profiles and permission sets from all connections
	 */
	public List<Proset> getProsets() {
		// No de-duplication. A profile/permset present in several orgs appears once per org.
		List<Proset> prosets = new ArrayList<>();

		for (SalesforceConnection conn: infoByConnMap.keySet()) {
			prosets.addAll(infoByConnMap.get(conn).getProsets());
		}

		return prosets.stream().sorted((p1, p2) -> Dtils.compareStringsIgnoreCase(p1.getLabel(), p2.getLabel())).collect(Collectors.toList()); 
	}

	/**
	 * Returns list of setup entity assignments for all connections
	 */
	public List<SetupEntityAssignment> getAssignments() {
		List<SetupEntityAssignment> assignments = new ArrayList<>();

		for (SalesforceConnection conn: infoByConnMap.keySet()) {
			assignments.addAll(infoByConnMap.get(conn).getAssignments());
		}
		// Unsorted, and ordered by HashMap iteration over the connections.
		return assignments;
	}
	
	/**
	 * Returns setup assignment info for specific connection org
	 */
	public SetupEntitySecurityInfo getSetupEntityAccessInfo(SalesforceConnection conn) {
		// Null for a connection that was never added.
		return infoByConnMap.get(conn);
	}

	/**
	 * Returns setup entity assignments information by each connection
	 */
	public Map<SalesforceConnection, SetupEntitySecurityInfo> getInfoByConnMap() {
		// Returns the live map, so changes made through it affect this object.
		return infoByConnMap;
	}
}
