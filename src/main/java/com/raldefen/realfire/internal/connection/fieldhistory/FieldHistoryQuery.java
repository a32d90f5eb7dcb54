/*
 * Fetches field history rows for an object and groups them into entries. The history object's name
 * and its parent reference field are derived from whether the object is custom. A SOQL string is
 * then built and run through the connection. queryHistory groups rows by parent and creation time
 * into FieldHistoryEntry objects and returns them sorted by date, together with the sorted set of
 * field names seen. buildHistoryQuery makes the same checks but returns only the query text.
 */
package com.raldefen.realfire.internal.connection.fieldhistory;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class FieldHistoryQuery {

	private SalesforceConnection connection;

	public FieldHistoryQuery(SalesforceConnection connection) {
		this.connection = connection;
	}
	
	public void reset() {
	}
	
	public String buildHistoryQuery(String objectName, List<String> fields) {
		
		String historyObjectName = getHistoryObjectName(objectName);
		
		// The derived history object must appear in the connection's object summaries. Otherwise a
		// BusinessException is thrown before any query is built.
		if (connection.getSobjectSummary(historyObjectName) == null) {
			throw new BusinessException("History not available for " + objectName);
		}

		
		String relation = getParentField(objectName);
		
		return buildSoql(objectName, historyObjectName, relation, fields); 
	}

	public FieldHistoryResult queryHistory(String objectName, List<String> fields, IProgressMonitor monitor) {
		
		String historyObjectName = getHistoryObjectName(objectName);
		
		if (connection.getSobjectSummary(historyObjectName) == null) {
			throw new BusinessException("History not available for " + objectName);
		}

		String relation = getParentField(objectName);
		
		String soql = buildSoql(objectName, historyObjectName, relation, fields); 
		
		SoqlQueryState result = connection.queryAllSoql(soql, monitor);
		
		// changes are grouped per parent record and change timestamp
		Map<String, FieldHistoryEntry> entries = Dtils.newMapIgnoreCase();
		Map<String, String> allFields = Dtils.newMapIgnoreCase();

		for (SfdcRecord r : result.getRecords()) {
			String parent = r.getString(relation);
			String date = TypeUtils.toString(r.getCreatedDate());
			
			// Rows for the same parent and the same creation time produce the same key, so their
			// changes merge into one entry.
			String key = parent + "-" + date;
			
			FieldHistoryEntry entry = entries.get(key);
			
			if (entry == null) {
				entry = new FieldHistoryEntry();
				entry.setCreatedDate(r.getCreatedDate());
				entries.put(key, entry);
			}
			
			String field = r.getString("field");
			// Used as a case-insensitive set of every field name seen. The stored values are never
			// read.
			allFields.put(field, "");
			
			entry.recordChange(field, r.getString("oldvalue"), r.getString("newvalue"));
		}
		
		// Field names are sorted by name and entries by creation date. The object details come
		// from the connection cache.
		FieldHistoryResult fieldHistory = new FieldHistoryResult()
				.setFields(allFields.keySet().stream().sorted(TypeUtils.compare(f -> f)).collect(Collectors.toList()))
				.setSobject(connection.getCachedObjectDetails(objectName))
				.setEntries(entries.values().stream().sorted(TypeUtils.compare(e -> e.getCreatedDate())).collect(Collectors.toList()));
		
		return fieldHistory;
	}

	private String getHistoryObjectName(String objectName) {
		
		String historyObjectName;
		
		// For example, custom Invoice__c gives Invoice__History, Opportunity gives
		// OpportunityFieldHistory, and Account gives AccountHistory.
		if (connection.getSobjectSummary(objectName).isCustomDefinedObject()) {
			String name = StringUtils.replace(objectName, "__c", "");
			historyObjectName = name + "__History";
		} else if ("Opportunity".equalsIgnoreCase(objectName)){
			historyObjectName = objectName + "FieldHistory";

		} else {
			historyObjectName = objectName + "History";
		}
		return historyObjectName;
	}

	private String buildSoql(String objectName, String historyObjectName, String relation, List<String> fields) {
		
		// Rows come back ordered by parent, newest first within each parent. The Field, OldValue
		// and NewValue columns are read back by name in queryHistory.
		String f = "select CreatedDate, CreatedBy.Name, Field, OldValue, NewValue, " +
				relation + 
				" from " + 
				historyObjectName + 
				" where " + 
				relation + 
				" in " + 
				UiUtils.joinQuoted(fields) +
				" order by " +
				relation +
				",  createddate desc";
		return f;
	}

	private String getParentField(String objectName) {
		
		SobjectSummary e = connection.getSobjectSummary(objectName);
		
		String relation = null;
		
		// Custom history objects point to their parent through ParentId. Standard ones use the
		// object name plus Id, for example AccountId.
		if (e.isCustomDefinedObject()) {
			relation = "ParentId";
		} else {
			relation = objectName + "Id";
		}
		
		return relation;
	}
}
