/*
 * Turns decoded REST JSON maps into SfdcRecord objects. toRecordSet describes the object type,
 * either once from the first row or once per row, and passes each map to toRecord. toRecord copies
 * every key except attributes into the record, recursing into nested query results and related
 * records and converting values by the described field type. Subclasses use these helpers for
 * single-record, SOQL and SOSL responses. The record class is chosen from a static table of object
 * names, with SfdcRecord as the fallback.
 */
package com.raldefen.realfire.internal.connection.recordmapping;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.connection.SfdcRestConnection;
import com.raldefen.realfire.internal.connection.model.query.ApexTriggerRecord;
import com.raldefen.realfire.internal.connection.model.query.FolderRecord;
import com.raldefen.realfire.internal.connection.model.query.GroupRecord;
import com.raldefen.realfire.internal.connection.model.query.PageLayoutRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.query.ValidationRuleRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.connection.model.valueset.ValueSetRecord;
import com.raldefen.realfire.internal.reportsmgmt.model.ReportRecord;
import com.raldefen.realfire.internal.usersmgmt.model.UserRoleRecord;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RecordMapper {
	
	/**
	 * Filled lazily on the first createRecord call and shared by all instances.
	 */
	private static Map<String, Class> recordClasses;
	
	protected final SfdcRestConnection connection;
	
	public RecordMapper(SfdcRestConnection connection) {
		this.connection = connection;
	}
	
	protected SfdcRecord toRecord(SobjectDetails sobject, SfdcRecordSet parent, Map<String, Object> recordMap) {
		
		// The id is the text after the last slash of attributes.url, so
		// ".../sobjects/Account/001A" gives "001A".
		String id = extractId(recordMap);
		SfdcRecord r = createRecord(sobject)
				.setConnection(connection.getConnection())
				.setSobject(sobject)
				.setId(id);
		
		for (String key : recordMap.keySet()) {
			if (key.equalsIgnoreCase("attributes")) {
				// skip attributes
				continue;
			}
			
			// Hints the scheduler to let other threads run during long mappings.
			Thread.yield();
			if (parent != null) {
				// Registers the key as a column of the enclosing set. Nested related records are
				// mapped with no parent, so their keys stay out of the column list.
				parent.addField(key);
			}
			
			Object value = recordMap.get(key);
			
			if (value instanceof Map) {
				// A nested map with a records list is a child query result. It becomes its own
				// record set, described from its first row, and keeps the reported totalSize.
				if (isQueryResult(value)) {
					Map<String, Object> parts = (Map<String, Object>) value;
					List<Map<String, Object>> parentRecordSet = (List<Map<String, Object>>) parts.get("records");
					SfdcRecordSet parentSet = toRecordSet(parentRecordSet, false);
					parentSet.setTotalSize(TypeUtils.toInteger(parts.get("totalSize")));
					value = parentSet;
					
				} else if (hasAttributes(value)) { 
					// A map with attributes is a related record, described by its own type and
					// mapped recursively.
					value = toRecord(connection.describeSobject(extractType((Map<String, Object>)value)), null, (Map<String, Object>) value);
				} else {
					// Any other nested map is stored as its JSON text.
					value = JsonMapper.INSTANCE.toJsonUnchecked(value);
				}
			}
			
			SobjectField f = sobject.getField(key);
			
			// Keys that are not in the object description keep their unconverted value.
			if (f != null) {
			  
			  if (f.isTypeDatetime()) {
          value = TypeUtils.toDateTime(value);
        } else if (f.isTypeDate()) {
          value = TypeUtils.toDate(value);
        } else if (f.isTypeBoolean()) {
          value = TypeUtils.toBoolean(value);
        } else if (f.isTypeInteger()) {
                value = TypeUtils.toInteger(value);
        } else if (f.isTypeDouble()  || f.isTypeCurrency() || f.isTypePercentage()) {
          value = TypeUtils.toDouble(value);
        }
			  
			}
			
			r.setField(key, value);
		}
		
		// Runs after the loop so that the developername field has already been copied into the
		// record.
		if (parent != null && parent.getSobject().isCustomMetadataObject()) {
		  // use the developer name as the custom metadata name
      String id2 = r.getString("developername");
      r.setCustomMetadataName(id2);
    }
		return r;
	}
	
	private SfdcRecord createRecord(SobjectDetails sobject) {
		
		if (recordClasses == null) {
			recordClasses = new StringMap();
			recordClasses.put("User", UserRecord.class);
			recordClasses.put("UserRole", UserRoleRecord.class);
			recordClasses.put("Group", GroupRecord.class);
			recordClasses.put("GlobalValueSet", ValueSetRecord.class);
			recordClasses.put("Report", ReportRecord.class);
			recordClasses.put("Folder", FolderRecord.class);
			recordClasses.put("ApexTrigger", ApexTriggerRecord.class);
			recordClasses.put("ValidationRule", ValidationRuleRecord.class);
			recordClasses.put("Layout", PageLayoutRecord.class);
			recordClasses.put("TabDefinition", TabRecord.class);
			
		}
		
		Class clazz = recordClasses.get(sobject.getName());
		
		// Object names missing from the table give a plain SfdcRecord. Listed ones are created by
		// Dtils.newInstance and cast to SfdcRecord.
		return clazz == null ? new SfdcRecord() : (SfdcRecord) Dtils.newInstance(clazz);
	}

	
	protected SfdcRecordSet toRecordSet(List<Map<String, Object>> result, boolean sobjectForEachRow) {
		
		SfdcRecordSet recordSet = new SfdcRecordSet();
		
		// An empty list returns a set with no object details and no records.
		if (result.isEmpty()) {
			return recordSet;
		}
		
		SobjectDetails sobject = null;
		
		// In single-type mode, only the first row's attributes are described, and that description
		// is reused for every row.
		if (!sobjectForEachRow) {
			String type = extractType(result.get(0));
			sobject = connection.describeSobject(type);
		}
		
		for (Map<String, Object> record: result) {  
	
		  Thread.yield();
		  
			if (sobjectForEachRow) {
				String type = extractType(record);
				sobject = connection.describeSobject(type);
			}
			
			// Set before each toRecord call because toRecord reads the set's object for the custom
			// metadata check. In per-row mode the set ends up holding the last row's object.
			recordSet.setSobject(sobject);
	
			SfdcRecord p = toRecord(sobject, recordSet, record);
		
			recordSet.addRecord(p);
		}
		
		return recordSet;
	}

	protected boolean isQueryResult(Object value) {
		
		// Only the presence of a non-null records value counts, whatever its contents.
		Object o = ((Map) value).get("records");
		if (o != null) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean hasAttributes(Object value) {

		Object o = ((Map) value).get("attributes");
		if (o != null) {
			return true;
		} else {
			return false;
		}	
	}

	protected String extractId(Map<String, Object> r) {
		// Needs an attributes map. A null url yields a null id, since substringAfterLast returns
		// null for null input.
		return  StringUtils.substringAfterLast((String) ((Map)r.get("attributes")).get("url"), "/");
	}
	
	protected String extractType(Map<String, Object> v) {
		
		Map<String, Object> attributes = (Map<String, Object> ) v.get("attributes");
		if (attributes == null) {
			// Both missing cases throw SystemException instead of returning null.
			throw new SystemException("attributes is null");
		}
		
		Object type = attributes.get("type");
		
		if (type == null) {
			throw new SystemException("Object is null");
		}
		
		// Lowercased, so "Account" becomes "account" before it reaches describeSobject.
		return type.toString().toLowerCase();
	}
	
	
}
