/*
 * Loads and saves field-level security for one Salesforce connection. The field list is built from
 * the picklist values of the Field field on FieldPermissions. Each entry gets its label and
 * updateable flag from the owning object's cached describe. Results are cached in two maps until
 * clearCache. loadPermissions queries FieldPermissions rows for the given permission sets and
 * objects and pairs them with the fields. savePermissions updates rows that have an id, inserts
 * the rest, and writes each row's errors or id back onto its FieldPermission.
 */
package com.raldefen.realfire.internal.compareprosets.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.fields.model.SecurityField;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ListMultiMap;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class FieldSecurityLoader {

	private SalesforceConnection connection;
	/**
	 * Keyed by lower-cased sobject name so that lookups ignore case.
	 */
	private ListMultiMap<String, SecurityField> securityIndex;
	private Map<String, SecurityField> fieldsByName;

	public FieldSecurityLoader(SalesforceConnection connection) {
		super();
		this.connection = connection;
	}

	/**
	 * The next field lookup reloads from the org.
	 */
	public void clearCache() {
		fieldsByName = null;
		securityIndex = null;
	}

	public Map<String, SecurityField> getFieldsByName() {
		if (fieldsByName == null)
			loadFields();
		return fieldsByName;
	}

	/**
	 * The name is lower-cased to match the index; an object with no fields yields an empty list.
	 */
	public List<SecurityField> getFieldsForSobject(String sobjectName) {
		if (securityIndex == null)
			loadFields();
		return UiUtils.nullToEmptyList(securityIndex.get2(sobjectName.toLowerCase()));
	}

	private void loadFields() {
		StringMap fields = new StringMap();
		ListMultiMap<String, SecurityField> index = new ListMultiMap<>();

		// Describes FieldPermissions without the cache so the Field picklist reflects the org's
		// current fields.
		SobjectDetails fps = connection.getObjectDetailsNoCache("FieldPermissions", true);

		for (PicklistValue pv : fps.getField("Field").getPicklistValues()) {
			SecurityField field = new SecurityField();

			field.setFullName(pv.getValue());
			// Splits at the first dot: "Account.Name" gives name "Name" and sobject "Account". A
			// value with no dot gives an empty name and uses the whole value as the sobject.
			field.setName(StringUtils.substringAfter(field.getFullName(), "."));
			field.setSobjectName(StringUtils.substringBefore(field.getFullName(), "."));

			SobjectDetails so = describeSobject(field);
			if (so != null) {
				field.setSobjectLabel(so.getLabel());
				SobjectField sf = so.getField(field.getName());
				// A field missing from the describe keeps no label and the default readonly value.
				if (sf != null) {
					field.setLabel(sf.getLabel());
					field.setReadonly(!sf.isUpdateable());
				}
			}
			fields.put(field.getFullName(), field);
			index.put(field.getSobjectName().toLowerCase(), field);
		}

		this.fieldsByName = fields;
		this.securityIndex = index;
	}

	/**
	 * Only describe failures whose message contains "not found" become null; any other exception
	 * is rethrown.
	 */
	private SobjectDetails describeSobject(SecurityField field) {
		try {
			return connection.getCachedObjectDetails(field.getSobjectName());
		} catch (Exception e) {
			if (e.getMessage().contains("not found"))
				return null;
			else
				throw e;
		}
	}

	public boolean hasField(String fieldName) {
		return getFieldsByName().containsKey(fieldName);
	}

	public FieldSecurityInfo loadPermissions(List<Proset> prosets, List<String> sobjectNames,
			IProgressMonitor monitor) {
		// Both IN clauses restrict the query, so only rows for the given permission sets and
		// objects are returned.
		String soqlPermissions = "select PermissionsEdit, Field, Id, ParentId, PermissionsRead, SobjectType"
				+ " from FieldPermissions " + " where ParentId in "
				+ Dtils.joinAsInClause(Dtils.mapValues(prosets, Proset::getPermsetId)) + " and SobjectType in "
				+ Dtils.joinAsInClause(sobjectNames);
		FieldSecurityInfo result = new FieldSecurityInfo();

		List<FieldPermission> permissionList = connection.queryAllSoql(soqlPermissions, monitor).getRecords().stream()
				.map(rec -> toPermission(rec)).collect(Collectors.toList());

		result.setPermissions(permissionList);
		result.setProsets(prosets);

		// Clearing first forces the field list to be rebuilt on every load.
		clearCache();
		List<SecurityField> fieldsForObjects = new ArrayList<>();
		for (String sobjectName : sobjectNames)
			fieldsForObjects.addAll(getFieldsForSobject(sobjectName));
		result.setFields(fieldsForObjects);

		return result;
	}

	private FieldPermission toPermission(SfdcRecord rec) {
		FieldPermission p = new FieldPermission();
		p.setConnection(connection);
		p.setId(rec.getId());
		p.setPermsetId(rec.getString("ParentId"));
		p.setEdit(rec.getBoolean("PermissionsEdit"));
		p.setRead(rec.getBoolean("PermissionsRead"));
		p.setField(rec.getString("Field"));
		return p;
	}

	public void savePermissions(List<FieldPermission> permissions, IProgressMonitor monitor) {
		SobjectDetails so = connection.getCachedObjectDetails("FieldPermissions");

		// Existing rows send only the read and edit flags. The FieldPermission rides along as
		// record data so results can be mapped back.
		List<SfdcRecord> updaterecs = permissions.stream().filter(p -> p.getId() != null).map(p -> {
			SfdcRecord rec = new SfdcRecord();
			rec.setId(p.getId());
			rec.updateField("PermissionsRead", p.isRead());
			rec.updateField("PermissionsEdit", p.isEdit());
			rec.setData(p);
			return rec;
		}).collect(Collectors.toList());
		if (!updaterecs.isEmpty()) {
			connection.updateRecords(new SfdcRecordSet(so, updaterecs), monitor);
			// Each record's errors go onto its permission; otherwise the id is copied back from
			// the record.
			for (SfdcRecord rec : updaterecs)
				if (!rec.getErrors().isEmpty())
					((FieldPermission) rec.getData()).setErrors(rec.getErrors());
				else
					((FieldPermission) rec.getData()).setId(rec.getId());
		}

		// SobjectType is the text before the first dot of the field, so "Contact.Email" gives
		// "Contact".
		List<SfdcRecord> insertrecs = permissions.stream().filter(p -> p.getId() == null).map(p -> {
			SfdcRecord rec = new SfdcRecord();
			rec.setNewValue("ParentId", p.getPermsetId());
			rec.setNewValue("Field", p.getField());
			rec.setNewValue("SobjectType", StringUtils.substringBefore(p.getField(), "."));
			rec.updateField("PermissionsRead", p.isRead());
			rec.updateField("PermissionsEdit", p.isEdit());
			rec.setNew(true);
			rec.setData(p);
			return rec;
		}).collect(Collectors.toList());
		if (insertrecs.isEmpty())
			return;

		connection.insertRecords(new SfdcRecordSet(so, insertrecs), monitor);
		for (SfdcRecord rec : insertrecs)
			if (!rec.getErrors().isEmpty())
				((FieldPermission) rec.getData()).setErrors(rec.getErrors());
			else
				((FieldPermission) rec.getData()).setId(rec.getId());
	}

	/**
	 * A field absent from the loaded list counts as read-only, so applyAccess never grants edit on
	 * it.
	 */
	public boolean isFieldReadonly(String field) {
		SecurityField sf = getFieldsByName().get(field);
		if (sf == null || sf.isReadonly())
			return true;
		return false;
	}
}
