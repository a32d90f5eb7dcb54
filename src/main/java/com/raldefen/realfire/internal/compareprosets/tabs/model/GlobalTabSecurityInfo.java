/*
 * Gathers per-connection tab security data and merges it into lists spanning all connections. The
 * tab list keeps the first record seen for each tab name and sorts by label ignoring case;
 * profiles and permission sets are concatenated across connections and sorted the same way, while
 * assignments are concatenated unsorted.
 */
package com.raldefen.realfire.internal.compareprosets.tabs.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GlobalTabSecurityInfo {

	/**
	 * One entry per connection; adding the same connection again replaces its earlier info.
	 */
	private Map<SalesforceConnection, TabSecurityInfo> infoByConnMap = new HashMap<SalesforceConnection, TabSecurityInfo>();

	public void add(SalesforceConnection conn, TabSecurityInfo entityAccessInfo) {
		infoByConnMap.put(conn, entityAccessInfo);
	}
	
	public List<TabRecord> getEntities() {
		// Keyed by tab name: the first connection visited wins for a tab present in several, and
		// HashMap key order decides which connection is first.
		Map<String, TabRecord> entityMap = new StringMap<>();
		for (SalesforceConnection conn : infoByConnMap.keySet()) {
			for (TabRecord entity : infoByConnMap.get(conn).getEntities()) {
				if (!entityMap.containsKey(entity.getName())) {
					entityMap.put(entity.getName(), entity);
				}
			}
		}
		return entityMap.values().stream().sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getLabel(), o2.getLabel()))
				.collect(Collectors.toList());
	}

	public List<Proset> getProsets() {
		List<Proset> prosets = new ArrayList<>();
		for (SalesforceConnection conn : infoByConnMap.keySet()) {
			prosets.addAll(infoByConnMap.get(conn).getProsets());
		}
		return prosets.stream().sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getLabel(), o2.getLabel()))
				.collect(Collectors.toList());
	}
	
	/**
	 * Builds a fresh list on each call, so adding to it leaves the stored info unchanged.
	 */
	public List<TabAssignment> getAssignments() {
		List<TabAssignment> assignments = new ArrayList<>();
		for (SalesforceConnection conn : infoByConnMap.keySet()) {
			assignments.addAll(infoByConnMap.get(conn).getAssignments());
		}
		return assignments;
	}

	public TabSecurityInfo getSetupEntityAccessInfo(SalesforceConnection connection) {
		return infoByConnMap.get(connection);
	}

	public Map<SalesforceConnection, TabSecurityInfo> getInfoByConnMap() {
		return infoByConnMap;
	}

	public TabSecurityInfo getTabAccessInfo(SalesforceConnection connection) {
		return infoByConnMap.get(connection);
	}

}
