/*
 * Reads and writes object-level permission records (ObjectPermissions) for permission sets over a
 * Salesforce connection. loadSecurityInfo queries the permissions of the given prosets, optionally
 * narrowed to chosen objects, and bundles them with the prosets and an object list. When no
 * objects are given, that list comes from the SobjectType picklist on ObjectPermissions, cached in
 * sobjectCache until clearCache runs. savePermissions inserts records without an id, updates the
 * rest, and writes the new ids or errors back onto the same permission objects.
 */
package com.raldefen.realfire.internal.compareprosets.objects;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.objects.model.SecuritySobject;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class ObjectSecurityLoader {

	/**
	 * Names are stored in lowercase. toPermission lowercases the record's type before checking,
	 * while toSobject compares ignoring case.
	 */
	private static List<String> excludedSobjectNames = Dtils.listOf(new String[] { "idea", "goal", "goallink", "metric", "metricdatalink",
			"workcoaching", "workfeedback", "workfeedbackquestion", "workfeedbackquestionset", "workfeedbackrequest",
			"workfeedbacktemplate", "workperformancecycle"
	});

	private SalesforceConnection connection;
	/**
	 * Filled lazily by getSobjectMap from a no-cache describe call and kept until clearCache sets
	 * it back to null.
	 */
	private Map<String, SecuritySobject> sobjectCache;

	public ObjectSecurityLoader(SalesforceConnection connection) {
		this.connection = connection;
	}

	/**
	 * Returns null for excluded object types, and loadSecurityInfo filters those nulls out.
	 */
	private ObjectPermission toPermission(SfdcRecord rec) {
		String sobjectName = rec.getString("SobjectType");
		if (excludedSobjectNames.contains(sobjectName.toLowerCase())) {
			return null;
		}

		ObjectPermission perm = new ObjectPermission();
		perm.setConnection(connection);
		perm.setId(rec.getId());

		perm.setCreate(rec.getBoolean("PermissionsCreate"));
		perm.setDelete(rec.getBoolean("PermissionsDelete"));
		perm.setEdit(rec.getBoolean("PermissionsEdit"));
		perm.setRead(rec.getBoolean("PermissionsRead"));
		perm.setModifyAll(rec.getBoolean("PermissionsModifyAllRecords"));
		perm.setViewAll(rec.getBoolean("PermissionsViewAllRecords"));
		perm.setPermsetId(rec.getString("ParentId"));
		perm.setObject(sobjectName);

		return perm;
	}

	public ObjectSecurityInfo loadSecurityInfo(List<Proset> prosets, List<SecuritySobject> sobjects, IProgressMonitor monitor) {
		String soql = "select ParentId, PermissionsCreate, PermissionsDelete, PermissionsEdit, PermissionsModifyAllRecords, PermissionsRead, PermissionsViewAllRecords, SobjectType"
				+ " from ObjectPermissions";
		// Each proset contributes its permission set id to the ParentId filter.
		soql += " where ParentId in " + Dtils.joinAsInClause(Dtils.mapValues(prosets, p -> p.getPermsetId()));

		// The emptiness check and the returned object list both use this normalised list.
		sobjects = Dtils.initList(sobjects);
		// With no objects chosen, the query covers every object type and the object list is filled
		// from the picklist instead.
		if (!sobjects.isEmpty()) {
			soql += " and SobjectType in " + Dtils.joinAsInClause(Dtils.mapValues(sobjects, s -> s.getName()));
		}

		SfdcRecordSet results = connection.querySoql(soql, monitor);
		List<ObjectPermission> permissions = results.getRecords().stream().map(this::toPermission).filter(Objects::nonNull)
				.collect(Collectors.toList());

		return new ObjectSecurityInfo()
				.setPermissions(permissions)
				.setProsets(Dtils.initList(prosets))
				.setObjects(sobjects.isEmpty() ? listSobjects() : sobjects);
	}

	private List<SecuritySobject> listSobjects() {
		return Dtils.listOf(getSobjectMap().values());
	}

	private Map<String, SecuritySobject> getSobjectMap() {
		if (sobjectCache == null) {
			List<SecuritySobject> sobjects = connection.getObjectDetailsNoCache("ObjectPermissions", true).getField("SobjectType")
					.getPicklistValues().stream()
					.map(this::toSobject).filter(Objects::nonNull).collect(Collectors.toList());

			sobjectCache = new StringMap();
			sobjects.forEach(s -> sobjectCache.put(s.getName(), s));
		}
		return sobjectCache;
	}

	private SecuritySobject toSobject(PicklistValue v) {
		SecuritySobject sobject = new SecuritySobject();
		sobject.setName(v.getValue());
		if (Dtils.containsIgnoreCase(excludedSobjectNames, sobject.getName())) {
			return null;
		}

		// Picklist values the connection does not recognise are dropped before getSobjectSummary
		// is asked for a label.
		if (!connection.isObjectKnown(v.getValue())) {
			return null;
		}
		
		sobject.setLabel(connection.getSobjectSummary(sobject.getName()).getLabel());
		return sobject;
	}

	public void savePermissions(List<ObjectPermission> permissions, IProgressMonitor monitor) {
		// Each permission gets a fresh record, so this map from the record's internal id is how
		// insert and update results reach the right permission.
		Map<String, ObjectPermission> permsByInternalId = new HashMap<>();
		List<SfdcRecord> newRecords = new ArrayList<>();
		List<SfdcRecord> savableRecords = new ArrayList<>();

		for (ObjectPermission perm : permissions) {
			SfdcRecord rec = new SfdcRecord()
					.updateField("PermissionsCreate", perm.isCreate())
					.updateField("PermissionsRead", perm.isRead())
					.updateField("PermissionsEdit", perm.isEdit())
					.updateField("PermissionsDelete", perm.isDelete())
					.updateField("PermissionsViewAllRecords", perm.isViewAll())
					.updateField("PermissionsModifyAllRecords", perm.isModifyAll());

			// A permission without an id is new, so only then are object type and parent set,
			// which tie the row to its object and permission set.
			if (perm.getId() == null) {
				rec.updateField("SobjectType", perm.getObject());
				rec.updateField("ParentId", perm.getPermsetId());
				rec.setNew(true);
				newRecords.add(rec);
			} else {
				rec.setId(perm.getId());
				savableRecords.add(rec);
			}

			permsByInternalId.put(rec.getInternalId(), perm);
		}

		SobjectDetails sobj = connection.getCachedObjectDetails("ObjectPermissions");

		if (!newRecords.isEmpty()) {
			connection.insertRecords(new SfdcRecordSet(sobj, newRecords), monitor);
		}

		if (!savableRecords.isEmpty()) {
			connection.updateRecords(new SfdcRecordSet(sobj, savableRecords), monitor);
		}

		// Runs after the insert call: a successful new record now carries its assigned id, which
		// is copied to the permission so a later save updates it rather than inserting it again.
		for (SfdcRecord rec : newRecords) {
			if (rec.isErrored()) {
				permsByInternalId.get(rec.getInternalId()).setErrors(rec.getErrors());
			} else {
				permsByInternalId.get(rec.getInternalId()).setId(rec.getId());
			}
		}

		// Unlike new records, updated records have their errors copied whether or not they are
		// marked errored.
		for (SfdcRecord rec : savableRecords) {
			permsByInternalId.get(rec.getInternalId()).setErrors(rec.getErrors());
		}

	}

	/**
	 * Makes the next getSobjectMap call describe the object list again.
	 */
	public void clearCache() {
		sobjectCache = null;
	}

	public boolean hasSobject(String sobjectName) {
		return getSobjectMap().containsKey(sobjectName);
	}

	public List<SecuritySobject> getSobjects() {
		return Dtils.listOf(getSobjectMap().values());
	}

}
