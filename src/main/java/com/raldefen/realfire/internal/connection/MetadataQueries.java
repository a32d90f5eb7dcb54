/*
 * Fetches trigger, validation rule, layout and tab metadata for one connection and caches each
 * result in memory. Each public getter builds a cache key, runs the matching private SOQL query
 * when the key is missing or refresh is true, and returns the cached list. For the per-object
 * queries the key goes through escapeSoql before it is placed inside a quoted SOQL literal. Tabs
 * do not belong to an object, so they share one fixed cache key.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.connection.model.query.ApexTriggerRecord;
import com.raldefen.realfire.internal.connection.model.query.PageLayoutRecord;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;
import com.raldefen.realfire.internal.connection.model.query.ValidationRuleRecord;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class MetadataQueries {

	private SalesforceConnection connection;
	/**
	 * One map holds every result list, keyed by the object key plus a type suffix, for example
	 * Account.ApexTrigger, Account.ValidationRule or Account.Layout, or by TabDefinition for tabs.
	 */
	private Map<String, Object> cache = new StringMap();

	public MetadataQueries(SalesforceConnection connection) {
		this.connection = connection;
	}
	
	public List<ApexTriggerRecord> getApexTriggers(String key, boolean refresh, IProgressMonitor monitor) {
		String cacheKey = key + ".ApexTrigger";
		// A refresh replaces the cached list with a new query result; without a refresh, the query
		// runs only the first time a key is requested.
		if (!cache.containsKey(cacheKey) || refresh) {
			cache.put(cacheKey, queryApexTriggers(key, monitor));
		}
		return (List<ApexTriggerRecord>) cache.get(cacheKey);	
	}
	
	@SuppressWarnings("unchecked")
	private List<ApexTriggerRecord> queryApexTriggers(String key, IProgressMonitor monitor) {
		StringBuilder soql = new StringBuilder();
		// Triggers are matched on TableEnumOrId and sorted by name; the selected fields include
		// the before and after usage flags, validity and audit fields.
		soql.append("select ")
			.append("UsageAfterDelete, UsageAfterInsert, UsageAfterUndelete, ") 
			.append("UsageAfterUpdate, ApiVersion, UsageBeforeDelete, UsageBeforeInsert, UsageBeforeUpdate, ") 
			.append("CreatedById, CreatedBy.Name, CreatedDate, TableEnumOrId, ") 
			.append("IsValid, UsageIsBulk, ") 
			.append("LastModifiedById, LastModifiedBy.Name, LastModifiedDate, ") 
			.append("Name, NamespacePrefix, ") 
			.append("LengthWithoutComments, Status, SystemModstamp, Id ") 
			.append("from ApexTrigger ")
			.append("where TableEnumOrId = '").append(escapeSoql(key)).append("' ")
			.append("order by Name");

	
		// Each returned record is cast to ApexTriggerRecord, so the query has to yield that record
		// type.
		return connection.queryAllSoql(soql.toString(), monitor).getRecords().stream()
				.map(rec -> (ApexTriggerRecord) rec).collect(Collectors.toList());
	}
	
	public List<ValidationRuleRecord> getValidationRules(String key, boolean refresh, IProgressMonitor monitor) {
		String cacheKey = key + ".ValidationRule";
		if (!cache.containsKey(cacheKey) || refresh) {
			cache.put(cacheKey, queryValidationRules(key, monitor));
		}
		return (List<ValidationRuleRecord>) cache.get(cacheKey);	
	}
	
	@SuppressWarnings("unchecked")
	private List<ValidationRuleRecord> queryValidationRules(String key, IProgressMonitor monitor) {
		StringBuilder soql = new StringBuilder();
		// Validation rules are matched on EntityDefinitionId and sorted by ValidationName.
		soql.append("select ")
			.append("Active, CreatedById, CreatedBy.Name, CreatedDate, Description, EntityDefinitionId, ErrorDisplayField, ErrorMessage, ") 
			.append("LastModifiedById, LastModifiedBy.Name, LastModifiedDate, ManageableState, ") 
			.append("NamespacePrefix, ValidationName, Id ") 
			.append("from ValidationRule ")
			.append("where EntityDefinitionId = '").append(escapeSoql(key)).append("' ")
			.append("order by ValidationName");

		return connection.queryAllSoql(soql.toString(), monitor).getRecords().stream()
				.map(rec -> (ValidationRuleRecord) rec).collect(Collectors.toList());
	}
	
	public List<PageLayoutRecord> getPageLayouts(String key, boolean refresh, IProgressMonitor monitor) {
		String cacheKey = key + ".Layout";
		if (!cache.containsKey(cacheKey) || refresh) {
			cache.put(cacheKey, queryPageLayouts(key, monitor));
		}
		return (List<PageLayoutRecord>) cache.get(cacheKey);	
	}
	
	@SuppressWarnings("unchecked")
	private List<PageLayoutRecord> queryPageLayouts(String key, IProgressMonitor monitor) {
		StringBuilder soql = new StringBuilder();
		// Layouts are matched on EntityDefinitionId, even though TableEnumOrId is also selected.
		soql.append("select ")
			.append("CreatedById, CreatedBy.Name, CreatedDate, EntityDefinitionId, TableEnumOrId, ") 
			.append("LastModifiedById, LastModifiedBy.Name, LastModifiedDate, LayoutType, ") 
			.append("ManageableState, NamespacePrefix, ") 
			.append("Id, Name, ShowSubmitAndAttachButton ") 
			.append("from Layout ")
			.append("where EntityDefinitionId = '").append(escapeSoql(key)).append("' ")
			.append("order by Name");

		return connection.queryAllSoql(soql.toString(), monitor).getRecords().stream()
				.map(rec -> (PageLayoutRecord) rec).collect(Collectors.toList());
	}
	
	
	public List<TabRecord> getTabs(boolean refresh, IProgressMonitor monitor) {
		// Tab definitions have no object key, so one fixed key holds the whole list.
		String key = "TabDefinition";
		if (!cache.containsKey(key) || refresh) {
			cache.put(key, queryTabs(monitor));
		}
		return (List<TabRecord>) cache.get(key);	
	}
	
	@SuppressWarnings("unchecked")
	private List queryTabs(IProgressMonitor monitor) {
		StringBuilder soql = new StringBuilder();
		soql.append("select ")
			.append("IsAvailableInAloha, IsAvailableInLightning, IsCustom, Label, Name, SobjectName, ")
			.append("DurableId, Id, Url ")
			.append("from TabDefinition ")
			.append("order by Label");

		// The records are returned without the per-item cast used by the other queries.
		return connection.queryAllSoql(soql.toString(), monitor).getRecords();
	}

	// Escapes backslashes and single quotes for use inside a quoted SOQL literal
	private static String escapeSoql(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the backslashes added before quotes are not
		// doubled again; O'Brien becomes O\'Brien and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
}
