/*
 * Stores user-defined field groups per connection and object as JSON files in the workspace,
 * caching each loaded set in memory and trimming it to a licensed maximum. loadFieldGroups is the
 * single way to reach a set: it returns the cached instance, or reads the file, applies the
 * license limit, sorts and caches it. Adds and updates work on that shared instance before writing
 * it back and firing an event. Four predefined groups are resolved ahead of stored ones when
 * looking up the default group.
 */
package com.raldefen.realfire.internal.fieldgroup;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroup;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroups;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class FieldGroupManager {
	
	public static final FieldGroup allFields = new FieldGroup("all_fields", "All Fields", Dtils.listOf("*"));
	public static final FieldGroup allCustomFields = new FieldGroup("all_custom_fields", "All Custom Fields", Dtils.listOf("*__c"));
	/**
	 * Same pattern list as allCustomFields but with reverse match, so it accepts exactly the
	 * fields that group rejects.
	 */
	public static final FieldGroup allStandardFields = new FieldGroup("all_standard_fields", "All Standard Fields", Dtils.listOf("*__c")).setReverseMatch(true);
	public static final FieldGroup allExceptSystemFields = new FieldGroup("all_except_system_fields", "All except System Fields", 
			Dtils.listOf("CreatedById", "LastModifiedById", "CreatedDate", "LastModifiedDate", "SystemModstamp", "ConnectionReceivedId",
					"ConnectionSentId", "IsDeleted", "MasterRecordId", "LastActivityDate", "SetupOwnerId", "LastReferencedDate", "LastViewedDate")).setReverseMatch(true);
	
	/**
	 * Checked before the stored groups in findDefaultFieldGroup, so these ids win over any stored
	 * group with the same id.
	 */
	private static final List<FieldGroup> predefinedFieldGroups = Dtils.listOf(allFields, allCustomFields, allStandardFields, allExceptSystemFields);
	
	public static FieldGroupManager INSTANCE = new FieldGroupManager(); 
	
	private FieldGroupManager() { 
		
	}
	
	private static String FIELD_GROUPS_PATH = "/field-groups";
	
	private Map<String, FieldGroups> cache = Dtils.newMapIgnoreCase();
	
	public List<FieldGroup> listFieldGroups(SalesforceConnection conn, String sobject) {
		// Marks each cached group as custom and attaches the connection; these are the cached
		// instances themselves, not copies made here.
		return Dtils.initList(loadFieldGroups(conn, sobject).getFieldGroups().stream()
			.map(fi -> fi.setCustom(true).setConnection(conn)).collect(Collectors.toList()));
	}

	private FieldGroups loadFieldGroups(SalesforceConnection conn, String sobject) {
		// If it is in cache, then get from cache first
		String cacheKey = cacheKey(conn, sobject);
		// A cached set is returned as is, so the license limit and sorting run only on the first
		// load for each key.
		if ( cache.containsKey(cacheKey)) {
			return cache.get(cacheKey);
		}
		
		// It is not in cache, let's load from file
		FieldGroups fields= WorkspaceManager.instance.readJsonIfExists(jsonPath(conn, sobject), FieldGroups.class);
		if ( fields == null ) {
			fields = new FieldGroups();
		}
		
		limitToLicense(fields);
		
		fields.sortFieldGroups();
		
		// Save it in cache
		cache.put(cacheKey, fields);
		
		return fields;
	}

	private void limitToLicense(FieldGroups fields) {
		// Without a loaded license the set is left untouched.
		if ( LicenseService.instance.loadLicense() == null ) 
			return;
		
		int limit = LicenseGuard.instance.getMaxBatchRows();
		// With 5 groups and a limit of 3, the first partition keeps the first 3 groups; a limit of
		// 0 removes every group.
		if ( limit == 0 || fields.getFieldGroups().isEmpty() ) {
			fields.getFieldGroups().clear();
		}
		else {
			List<List<FieldGroup>> partitions = Lists.partition(fields.getFieldGroups(), limit);
			fields.setFieldGroups(partitions.get(0));
		}
	}

	private String cacheKey(SalesforceConnection conn, String sobject) {
		// Lowercases both parts, e.g. "Org1" and "Account" give "org1-account".
		return conn.getConfigId().toLowerCase() + "-" + sobject.toLowerCase();
	}
	
	private String jsonPath(SalesforceConnection conn, String sobject) {
		// One file per object under the connection folder, e.g. ".../field-groups/account.json".
		return WorkspaceManager.instance.getConnectionDir(conn) + FIELD_GROUPS_PATH +"/" + sobject.toLowerCase() + ".json";
	}
	
	public String getSelectedFieldGroupId(SalesforceConnection conn, String sobject) {
		FieldGroups fg = loadFieldGroups(conn, sobject);
		if ( fg == null || Dtils.isBlank(fg.getLastUsedFieldGroupId())) {
			return Preferences.getObjectDefaultFieldGroupId();
		}
		return fg.getLastUsedFieldGroupId();
	}
	
	public Optional<FieldGroup> findDefaultFieldGroup(SalesforceConnection conn, String objectName) {
		String defaultId = getSelectedFieldGroupId(conn, objectName);
		// If we have the field group in general group list, then return that
		FieldGroup dummy = new FieldGroup().setId(defaultId);
		int index = predefinedFieldGroups.indexOf(dummy);
		if ( index >= 0 )
			return Optional.of(predefinedFieldGroups.get(index));
			
		List<FieldGroup> fieldGroups = listFieldGroups(conn, objectName);
		index = fieldGroups.indexOf(dummy);
		if ( index >= 0 )
			return Optional.of(fieldGroups.get(index));
		
		return Optional.empty();
	}
	
	
	private void saveFieldGroups(SalesforceConnection conn, String sobject, FieldGroups fields) {
		WorkspaceManager.instance.writeJson(jsonPath(conn, sobject), fields);
	}

	public void addFieldGroup(SalesforceConnection conn, String sobject, FieldGroup fg) {
		// First set the id
		fg.setId(UiUtils.randomUuid());
		
		FieldGroups fields = loadFieldGroups(conn, sobject);
		fields.getFieldGroups().add(fg);
		// The new group sits at the end of the loaded list here, so when the set already holds the
		// limit, the truncation drops it before the sort and save.
		limitToLicense(fields);
		fields.sortFieldGroups();
		
		fg.setConnection(conn);
		fg.setSobject(sobject);
		
		saveFieldGroups(conn, sobject, fields);
		EventService.instance.fire(EventType.FieldGroup_Added, fg);
	}

	public void updateFieldGroup(SalesforceConnection conn, String sobject, FieldGroup fg) {
		// Only re-sorts and saves the cached set; edits in fg reach the file only when fg is one
		// of that set's instances.
		FieldGroups fields = loadFieldGroups(conn, sobject);
		fields.sortFieldGroups();
		saveFieldGroups(conn, sobject, fields);
		
		EventService.instance.fire(EventType.FieldGroup_Updated, fg);
	}
}
