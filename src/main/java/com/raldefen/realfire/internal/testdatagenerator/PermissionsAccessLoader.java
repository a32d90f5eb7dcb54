/*
 * Reads and writes boolean permission fields on Profile and PermissionSet records through a
 * SalesforceConnection. The field maps are loaded lazily per object and cached until reset.
 * buildAccessInfo uses them to query current values, producing one PermissionsAssignment per
 * record and field. saveAssignments groups edited assignments back into one update record per
 * proset, then copies any save errors onto the assignments.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAccessInfo;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAssignment;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class PermissionsAccessLoader {
	
	private SalesforceConnection connection;
	private Map<String, SobjectField> permsetFields;
	private Map<String, SobjectField> profileFields;

	public PermissionsAccessLoader(SalesforceConnection connection) {
		this.connection = connection;
	}
	
	/**
	 * Clears both caches, so the next getter call reloads field metadata through loadFields, which
	 * bypasses the connection's cache.
	 */
	public void reset() {
		this.permsetFields = null;
		this.profileFields = null;
	}
	
	/**
	 * Synchronized, so concurrent first calls load the map only once.
	 */
	public synchronized Map<String, SobjectField> getPermsetFields() {
		if(permsetFields == null) {
			permsetFields = loadFields("PermissionSet");
		}
		return permsetFields;
	}
	
	public synchronized Map<String, SobjectField> getProfileFields() {
		if(profileFields == null) {
			profileFields = loadFields("Profile");
		}
		return profileFields;
	}
	
	private Map<String, SobjectField> loadFields(String sobjectName) {
		Map<String, SobjectField> result = Dtils.newMapIgnoreCase();
		// Keeps only fields whose name starts with "permissions" in any letter case, such as a
		// field named PermissionsX. All other fields are dropped.
		for(SobjectField f : connection.getObjectDetailsNoCache(sobjectName, true).getFields()) {
			if(f.getName().toLowerCase().startsWith("permissions")) {
				result.put(f.getName(), f);
			}
		}		
		return result;
	}
	
	public PermissionsAccessInfo buildAccessInfo(List<Proset> prosets, IProgressMonitor monitor) {
		PermissionsAccessInfo info = new PermissionsAccessInfo();
		info.setPermsetPermissionFieldsMap(getPermsetFields());
		info.setProfilesPermissionFieldsMap(getProfileFields());
		info.setProsets(prosets);
		
		List<PermissionsAssignment> list = new ArrayList<>();
		// Profiles are loaded before permission sets, so every profile assignment precedes every
		// permission set assignment in the list.
		list.addAll(loadAssignments(Dtils.filter(prosets, o -> o.getType().isProfile()), ProsetType.profile, monitor));
		list.addAll(loadAssignments(Dtils.filter(prosets, o -> o.getType().isPermset()), ProsetType.permset, monitor));
		
		info.setAssignments(list);
		return info;
	}
	
	private List<PermissionsAssignment> loadAssignments(List<Proset> prosets, ProsetType type, IProgressMonitor monitor) {
	
		Map<String, SobjectField> map = (type.isProfile() ? getProfileFields() : getPermsetFields());
	
		// With fields A and B on Profile this builds "select id, A, B from Profile", before any Id
		// filter is appended.
		String soql = "select id, " + Dtils.join(Dtils.listOf(map.keySet()), ", ") + " from " + (type.isProfile() ? "Profile" : "PermissionSet");
		// A null proset list omits the where clause and loads every record of the object. The
		// stream filter also drops prosets of the other type.
		if(prosets != null) {			
			soql += " where Id in " + UiUtils.joinQuoted(prosets.stream().filter(p -> p.getType() == type).map(p -> p.getId()).collect(Collectors.toList()));
		}
		
		List<PermissionsAssignment> list = new ArrayList<>();
		// Each record expands to one assignment per permission field, so 2 records and 3 fields
		// yield 6 assignments, each carrying the connection.
		for(SfdcRecord rec : connection.queryAllSoql(soql, monitor).getRecords()) {
			for(String fieldName : map.keySet()) {
				PermissionsAssignment pa = new PermissionsAssignment(type, rec.getId(), fieldName, rec.getBoolean(fieldName));
				pa.setConnection(connection);
				list.add(pa);
			}
		}
		return list;
	}
	
	public void saveAssignments(List<PermissionsAssignment> list, IProgressMonitor monitor) {
		// Both maps are keyed by proset id, one for profiles and one for permission sets. Each
		// record collects every changed field for its proset.
		Map<String, SfdcRecord> recordsPerProset = Dtils.newMapIgnoreCase();
		Map<String, SfdcRecord> recordsPerPermset = Dtils.newMapIgnoreCase();
		
		for(PermissionsAssignment pa : list) {
			
			Map<String, SfdcRecord> map = (pa.getProsetType() == ProsetType.profile ? recordsPerProset : recordsPerPermset);
			SfdcRecord rec = map.get(pa.getProsetId());
			if(rec == null) {
				rec = new SfdcRecord();
				// The record's data list holds the assignments that fed it, so saveRecords can map
				// errors back to them.
				rec.setData(new ArrayList<>());
				rec.setId(pa.getProsetId());
				map.put(pa.getProsetId(), rec);
			}
			rec.updateField(pa.getField(), pa.isEnabled());
			((List) rec.getData()).add(pa);
		}
		
		saveRecords("Profile", recordsPerProset, monitor);
		saveRecords("PermissionSet", recordsPerPermset, monitor);
	}
	
	private void saveRecords(String sobjectName, Map<String, SfdcRecord> recPerProset, IProgressMonitor monitor) {
		// Nothing is sent for an object type with no changed prosets.
		if(recPerProset.isEmpty()) {
			return;
		}
		
		List<SfdcRecord> records = (List) Dtils.listOf(recPerProset.values());
		SfdcRecordSet rs = new SfdcRecordSet(connection.getCachedObjectDetails(sobjectName), records);
		connection.updateRecords(rs, monitor);
		
		// Errors are reported per record, so every assignment merged into a failed record receives
		// the same errors.
		for(SfdcRecord r : recPerProset.values()) {
			if(r.isErrored()) {
				for(PermissionsAssignment pa : ((List<PermissionsAssignment>) r.getData())) {
					pa.setErrors(r.getErrors());
				}
			}
		}		
	}
}
