/*
 * Writes record changes to a Salesforce org over SOAP. Ordinary records are inserted, updated and
 * deleted through the Partner or Tooling API. Custom metadata records are created, updated,
 * renamed and deleted through the Metadata API, which also saves list views. The bulk methods
 * check each record of an SfdcRecordSet, attach errors to invalid ones and leave them out of the
 * payload, and build a list of the sent records in payload order. That list and the API results
 * then go to the shared SaveResultProcessor. Tooling payloads start as Partner SObjects and are
 * copied into Tooling classes by reflection, with setters cached per class.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.FileContent;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.api.ApiExecutorBase;
import com.raldefen.realfire.internal.connection.api.MetadataApiClient;
import com.raldefen.realfire.internal.connection.api.PartnerApi;
import com.raldefen.realfire.internal.connection.api.ToolingApi;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.connection.model.query.FieldValue;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.ui.model.Component;
import com.raldefen.realfire.ui.model.ObjectComponent;
import com.sforce.soap.metadata.CustomMetadata;
import com.sforce.soap.metadata.CustomMetadataValue;
import com.sforce.soap.metadata.ListView;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.XmlObject;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfdcSoapConnection {
		
	private static final Logger LOG = LoggerFactory.getLogger(SfdcSoapConnection.class);
	/**
	 * These names are lower-cased so that isSkippedMetadataValue can match field names in any
	 * case. These two values travel as the CustomMetadata label and full name, not as field
	 * values.
	 */
	private static final List<String> METADATA_RESERVED_FIELDS = Dtils.listOf("Label".toLowerCase(), "DeveloperName".toLowerCase());
	
	private MetadataApiClient metadataApi;
	private PartnerApi partnerApi;
	private ToolingApi toolingApi;

	private SfdcSession session;
	private SalesforceConnection sessionProvider;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
	private SaveResultProcessor resultHandler = new SaveResultProcessor();

	/**
	 * Maps each Tooling class canonical name to its public methods by name, and findMethod fills
	 * it on first use. Overloaded methods share one key, so only the last one returned by
	 * getMethods is kept.
	 */
	private Map<String, Map<String, Method>> methodCache = new StringMap();

		
	public SfdcSoapConnection(SalesforceConnection sessionProvider, MetadataApiClient metadataApi, PartnerApi partnerApi, 
					ToolingApi toolingApi) {
		
		this.sessionProvider = sessionProvider;
		this.session = sessionProvider.getSession();
		this.metadataApi = metadataApi;
		this.partnerApi = partnerApi;
		this.toolingApi = toolingApi;
	}
	
	public void readComponentDetails(Component component) {
		
		if(component instanceof ObjectComponent) {
			throw new UnsupportedOperationException("Refactored out method");
		} 
		else throw new SystemException("Reading component details of " + component + " not supported.");
	}

	/**
	 * The bundle is loaded during class initialization, so a missing bundle makes the class fail
	 * to load rather than failing at a later call.
	 */
	private static ResourceBundle objectFilterBundle = ResourceBundle.getBundle("com/raldefen/realfire/internal/model/object-filter-list");
	
	/**
	 * Every record in the set is a delete candidate, and those without an Id get an error and are
	 * skipped. The API is chosen by the SfdcRefData lookup on the object name. The same set
	 * instance is returned after the results have been handed over.
	 */
	public SfdcRecordSet deleteRecords(SfdcRecordSet deleteSet, IProgressMonitor monitor) {

		monitor.subTask("Deleting " + deleteSet.getRecords().size() + " records ");
		
		try {
			List<SfdcRecord> updateRecords = new ArrayList<>();
			
			// The side effect fills updateRecords in the same order as deleteIds, one record per
			// Id, so the two lists stay aligned.
			List<String> deleteIds = deleteSet.getRecords().stream().map(r -> {
				if(StringUtils.isBlank(r.getId())) {
					r.addError("Id cannot be blank for delete");
					return null;
				}
				updateRecords.add(r);
				return r.getId();
			}).filter(Objects::nonNull).collect(Collectors.toList());
		
			
			// An empty set, or one where every Id is blank, makes no API call.
			if(!deleteIds.isEmpty()) {
				if(SfdcRefData.INSTANCE.isToolingObject(deleteSet.getSobject().getName())) {
					List<com.sforce.soap.tooling.DeleteResult> results = toolingApi.delete(deleteIds);
					resultHandler.applyToolingDeleteResults(updateRecords, results);
				} else {
					List<com.sforce.soap.partner.DeleteResult> results = partnerApi.delete(deleteIds);
					resultHandler.applyPartnerDeleteResults(updateRecords, results);
				}
			}
			
			return deleteSet;
		} catch (Exception e) {
			throw ApiExecutorBase.toRuntimeException(e);
		}
	}
	
	/**
	 * Only records flagged as updated are sent, and within them only updated field values. A
	 * record is dropped from the call if any field is unknown, is not updateable or fails
	 * conversion. Example: Name changed to Acme and Phone cleared gives an SObject with Id, type
	 * and Name=Acme, plus fieldsToNull [Phone].
	 */
	@SuppressWarnings("deprecation")
	public SfdcRecordSet updateRecords(SfdcRecordSet updateSet, IProgressMonitor monitor) {

		monitor.subTask("Updating " + updateSet.getRecords().size() + " records ");
		
		List<SfdcRecord> updateRecords = new ArrayList<>();
		
		List<SObject> updateObjects = updateSet.getRecords().stream().filter(r -> {
			return r.isUpdated();
		}).map(r -> {
			
			if(StringUtils.isBlank(r.getId())) {
				r.addError("Id cannot be blank to update");
				return null;
			}
			
			SobjectDetails details = updateSet.getSobject();
			SObject soapObj = new SObject();
			soapObj.setId(r.getId());
			soapObj.setType(details.getName());
			List<String> nulledFields = new ArrayList<>();
			
			// Null values go to fieldsToNull instead of convertFieldValue, so this path never adds
			// a null-valued field to the SObject.
			r.getValues().values().stream().filter(v -> v.isUpdated()).forEach(v -> {
				String name = v.getName();
				Object value = v.getValue();
				
				SobjectField sobjectField = details.getField(name);
				if(sobjectField == null) {
					r.addError("Invalid sfdc field [" + name + "]");
				}
				else if(!sobjectField.isUpdateable()) {
					r.addError("Invalid sfdc field [" + name + "] is not updatable hence value cannot be updated");
				}
				else if(value == null) {
					nulledFields.add(name);
				} 
				else {
					convertFieldValue(r, details, sobjectField, value, false, soapObj);
				}
			});
			
			if(!nulledFields.isEmpty()) {
				soapObj.setFieldsToNull(nulledFields.toArray(new String[nulledFields.size()]));
			}
			
			// isErrored covers the errors added above and by convertFieldValue. A failing record
			// stays in updateSet but is left out of both updateRecords and the payload.
			if(!r.isErrored()) {
				updateRecords.add(r);
				return soapObj;
			}
			return null;
		}).filter(Objects::nonNull).collect(Collectors.toList());
		
		try {
			if(!updateObjects.isEmpty()) {
				// Routing here uses how the object was described, not the SfdcRefData lookup used
				// for deletes. Tooling payloads are rebuilt from the already validated Partner
				// SObjects.
				if(updateSet.getSobject().isInitializedViaToolingApi()) {
					List<com.sforce.soap.tooling.sobject.SObject> toolingObjects = updateObjects.stream()
							.map(u -> toToolingObject(updateSet.getSobject(), u))
							.collect(Collectors.toList());
					List<com.sforce.soap.tooling.SaveResult> saveResults = toolingApi.update(toolingObjects);
					resultHandler.applyToolingSaveResults(updateRecords, saveResults);
				} else {
					List<com.sforce.soap.partner.SaveResult> saveResults = partnerApi.update(updateObjects);
					resultHandler.applyPartnerSaveResults(updateRecords, saveResults);
				}
			}
			
			return updateSet;
		} catch (Exception e) {
			throw ApiExecutorBase.toRuntimeException(e);
		}
	}
	
	/**
	 * Instantiates the Tooling class named after the object; for example, ApexClass becomes
	 * com.sforce.soap.tooling.sobject.ApexClass. It copies Id and fieldsToNull, then copies each
	 * child element by calling its set plus local-name setter.
	 */
	private com.sforce.soap.tooling.sobject.SObject toToolingObject(SobjectDetails details, SObject soapObj) {
		String toolingClassName = "com.sforce.soap.tooling.sobject." + details.getName();
		com.sforce.soap.tooling.sobject.SObject toolingObj = Dtils.newInstance(toolingClassName);
		Class<? extends com.sforce.soap.tooling.sobject.SObject> clazz = toolingObj.getClass();
		
		if(soapObj.getFieldsToNull() != null && soapObj.getFieldsToNull().length > 0) {
			toolingObj.setFieldsToNull(soapObj.getFieldsToNull());
		}
		if(soapObj.getId() != null) {
			toolingObj.setId(soapObj.getId());
		}
		
		for(Iterator<?> iter = soapObj.getChildren() ; iter.hasNext() ; ) {
			XmlObject node = (XmlObject) iter.next();
			String name = node.getName().getLocalPart();
			Object value = node.getValue();
			
			try {
				if(name.equalsIgnoreCase("Id")) { // Id is already processed. So skipping
					continue;
				}
				Method m = findMethod(clazz, "set" + name);
				if(m == null && name.equalsIgnoreCase("type")) {
					// Tooling sobject does not need type.
					continue;
				}
				
				// A missing setter for any name other than type leaves m null, so invoke fails and
				// the catch reports field, value and class in a SystemException. A value of the
				// wrong type for the setter fails the same way.
				m.invoke(toolingObj, value);
				
			} catch(Exception e) {
				throw new SystemException("Exception while setting " + name + "=" + value + " in Tooling Object " + toolingClassName, e);
			}
		}
		
		return toolingObj;
	}

	/**
	 * Builds the method map for a class on its first lookup and answers later lookups from
	 * methodCache. It returns null when the class has no public method of that name.
	 */
	private Method findMethod(Class<? extends com.sforce.soap.tooling.sobject.SObject> clazz, String name) {
		String name2 = clazz.getCanonicalName();
		
		if(!methodCache.containsKey(name2)) {
			Map<String, Method> map = new StringMap();
			
			for(Method m : clazz.getMethods()) {
				map.put(m.getName(), m);
			}
			methodCache.put(name2, map);
		}
		return methodCache.get(name2).get(name);
	}
	
	/**
	 * Only records flagged as new are sent, and every value on them is checked, not just changed
	 * ones. An unknown or non-createable field marks the record as errored and keeps it out of the
	 * call. Null values are dropped by convertFieldValue, so an insert never clears a field.
	 */
	@SuppressWarnings("deprecation")
	public SfdcRecordSet insertRecords(SfdcRecordSet insertSet, IProgressMonitor monitor) {
		
		monitor.subTask("Inserting " + insertSet.getRecords().size() + " records ");
		
		List<SfdcRecord> insertRecords = new ArrayList<>();
		
		List<SObject> insertObjects = insertSet.getRecords().stream().filter(r -> {
			return r.isNew();
		}).map(r -> {
			SobjectDetails details = insertSet.getSobject();
			SObject soapObj = new SObject();
			soapObj.setType(details.getName());

			r.getValues().values().stream().forEach(v -> {
				String name = v.getName();
				Object value = v.getValue();
				
				SobjectField sobjectField = details.getField(name);
				if(sobjectField == null) {
					r.addError("Invalid sfdc field [" + name + "]");
				}
				else if(!sobjectField.isCreateable()) {
					r.addError("Invalid sfdc field [" + name + "] is not creatable hence value cannot be inserted");
				}
				else {
					convertFieldValue(r, details, sobjectField, value, true, soapObj);
				}
			});
			
			if(!r.isErrored()) {
				insertRecords.add(r);
				return soapObj;
			}
			return null;
		}).filter(Objects::nonNull).collect(Collectors.toList());
		
		try {
			if(!insertObjects.isEmpty()) {
				if(insertSet.getSobject().isInitializedViaToolingApi()) {
					List<com.sforce.soap.tooling.sobject.SObject> toolingObjects = insertObjects.stream()
							.map(u -> toToolingObject(insertSet.getSobject(), u))
							.collect(Collectors.toList());
					List<com.sforce.soap.tooling.SaveResult> saveResults = 
							toolingApi.create(toolingObjects);
					resultHandler.applyToolingSaveResults(insertRecords, saveResults);
				} else {
					List<com.sforce.soap.partner.SaveResult> saveResults = partnerApi.create(insertObjects);
					resultHandler.applyPartnerSaveResults(insertRecords, saveResults);
				}
			}
			
			return insertSet;
		} catch (Exception e) {
			throw ApiExecutorBase.toRuntimeException(e);
		}
	}
	
	/**
	 * Converts a value to the form the SOAP binding expects for the field type and adds it to
	 * soapObj under the described field name. TypeUtils parses dates and datetimes into
	 * java.util.Date and coerces booleans. Base64 becomes bytes, so the text abc becomes 3 UTF-8
	 * bytes. On update a null falls through and is added as a null field. A conversion failure
	 * becomes an error on the record rather than an exception, which then keeps the record out of
	 * the call.
	 */
	protected void convertFieldValue(SfdcRecord r, SobjectDetails details, SobjectField sobjectField, Object value, boolean isInsert, SObject soapObj) {
		try {
			if(value == null) {
				// Only in update, value = null is set for setNull 
				if(isInsert) {
					return;
				}
			}
			else if(sobjectField.isTypeDatetime()) {
				value = TypeUtils.toUtilDate(TypeUtils.toDateTime(value));
			}
			else if(sobjectField.isTypeDate()) {
				value = TypeUtils.toUtilDate(TypeUtils.toDate(value));
			} 
			else if(sobjectField.isTypeBoolean()) {
				value = TypeUtils.toBoolean(value);
			}
			else if(sobjectField.isTypeBase64()) {
				// File content is read from disk, anything else is sent as UTF-8 bytes
				if(value instanceof FileContent) {
					value = Dtils.readFileAsBytes(new File(((FileContent) value).getFolder(), ((FileContent) value).getName())); 
				} else {
					value = value.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
			
			soapObj.addField(sobjectField.getName(), value);
		} catch(Exception e) {
			r.addError("Value conversion error for field [" + sobjectField.getName() + "] " + e.getMessage());
		}
	}
	
	/**
	 * Custom metadata records are created through the Metadata API. Null support is always on for
	 * inserts, and records that fail validation are left out of apiObjects.
	 */
	public SfdcRecordSet insertCustomMetadata(SfdcRecordSet insertSet, IProgressMonitor monitor) {
		
		monitor.subTask("Inserting " + insertSet.getRecords().size() + " records ");
		
		SobjectDetails details = insertSet.getSobject();
		List<SfdcRecord> insertRecords = new ArrayList<>();
		
		CustomMetadata[] apiObjects = buildCustomMetadata(true, details, insertSet, true, insertRecords);
		
		try {
			if(apiObjects.length > 0) {
				com.sforce.soap.metadata.SaveResult[] saveResults = 
						metadataApi.createMetadata(apiObjects);
				resultHandler.applyMetadataSaveResults(insertRecords, saveResults);
			}
			return insertSet;
		} catch (Exception e) {
			throw ApiExecutorBase.toRuntimeException(e);
		}
	}
	
	/**
	 * updateMetadata addresses each record by its stored name, and records whose DeveloperName was
	 * edited are then renamed. addNullSupport decides whether a null value is set explicitly on
	 * its CustomMetadataValue or left unset.
	 */
	public SfdcRecordSet updateCustomMetadata(SfdcRecordSet updateSet, boolean addNullSupport, IProgressMonitor monitor) {
		
		monitor.subTask("Updating " + updateSet.getRecords().size() + " records ");
		
		SobjectDetails details = updateSet.getSobject();
		List<SfdcRecord> updateRecords = new ArrayList<>();
		
		CustomMetadata[] apiObjects = buildCustomMetadata(false, details, updateSet, addNullSupport, updateRecords);
		
		try {
			if(apiObjects.length > 0) {
				com.sforce.soap.metadata.SaveResult[] saveResults = 
						metadataApi.updateMetadata(apiObjects);
				resultHandler.applyMetadataSaveResults(updateRecords, saveResults);
				
				// Renaming first would address the update to a name that no longer exists, because
				// buildCustomMetadata prefers the stored name. Example: stored name Old_Cfg on
				// type Cfg__mdt with DeveloperName edited to New_Cfg updates Cfg__mdt.Old_Cfg,
				// then renames it to Cfg__mdt.New_Cfg.
				renameCustomMetadata(updateSet, monitor);
			}
			return updateSet;
		} catch (Exception e) {
			throw ApiExecutorBase.toRuntimeException(e);
		}
	}
	
	/**
	 * Walks every record in the set and skips records that are errored, that have no stored name,
	 * or whose stored name already matches DeveloperName ignoring case. A successful rename stores
	 * the new name on the record, and a failed one adds the formatted errors. An exception stops
	 * the remaining renames.
	 */
	private void renameCustomMetadata(SfdcRecordSet updateSet, IProgressMonitor monitor) {
		
		updateSet.getRecords().stream().filter(r -> {
			return !r.isErrored() 
					&& r.getCustomMetadataName() != null
					&& !r.getCustomMetadataName().equalsIgnoreCase(r.getString("DeveloperName"));
		}).forEach(r -> {
			try {
				com.sforce.soap.metadata.SaveResult res = 
						metadataApi.renameMetadata("CustomMetadata", 
								updateSet.getSobject().getName() + "." + r.getCustomMetadataName(), 
								updateSet.getSobject().getName() + "." + r.getString("DeveloperName"));
				
				if(res.isSuccess()) {
					r.setCustomMetadataName(r.getString("DeveloperName"));
				} else {
					r.addError(resultHandler.formatMetadataErrors(res));
				}
			} catch (Exception e) { throw ApiExecutorBase.toRuntimeException(e); }
		});
	}

	/**
	 * Builds one CustomMetadata per new record on insert, or per updated record on update. A label
	 * and a name are required, and any changed non-null value for an undescribed field rejects the
	 * record. A rejected record gets an error and is left out of both the array and insertRecords,
	 * which keeps the two in the same order.
	 */
	private CustomMetadata[] buildCustomMetadata(boolean isInsert, SobjectDetails details, 
			SfdcRecordSet insertSet, boolean addNullSupport, List<SfdcRecord> insertRecords) {
		
		CustomMetadata[] apiObjects = insertSet.getRecords().stream().filter(r -> {
			return isInsert ? r.isNew() : r.isUpdated();
		}).map(r -> {
			
			CustomMetadata m = new CustomMetadata();
			String label = r.getString("label");
			if(StringUtils.isBlank(label)) {
				r.addError("Field [Label] cannot be blank");
				return null;
			}
			
			// The stored name wins over DeveloperName, so an update still targets the existing
			// record after DeveloperName has been edited.
			String name = Dtils.firstNotBlank(r.getCustomMetadataName(), r.getString("DeveloperName"));
			if(StringUtils.isBlank(name)) {
				r.addError("Field [DeveloperName] cannot be blank");
				return null;
			}
			
			String unknownField = r.getValues().values().stream().filter(v -> {
				return v.isUpdated() && v.getValue() != null && !isSkippedMetadataValue(details, v)
						&& details.getField(v.getName()) == null;
			}).map(FieldValue::getName).findFirst().orElse(null);
			if(unknownField != null) {
				r.addError("Invalid sfdc field [" + unknownField + "]");
				return null;
			}
			
			m.setLabel(label);
			// The full name is the type and the record name joined by a dot, for example
			// Cfg__mdt.Default.
			m.setFullName(details.getName() + "." + name);
			m.setValues(r.getValues().values().stream().filter(v -> {
				return v.isUpdated() && !isSkippedMetadataValue(details, v);
			}).map(v -> {
				String cmFieldName = v.getName();

				Object cmFieldValue = v.getValue();
				CustomMetadataValue cmValue = new CustomMetadataValue();
				cmValue.setField(cmFieldName);
				if(cmFieldValue == null) {
					if(addNullSupport) {
						cmValue.setValue(null);
					}
				} else {
					// getField cannot be null here, because the unknown-field check above rejected
					// every changed, non-null, non-skipped value that lacks a described field.
					SobjectField sobjectField = details.getField(cmFieldName);
					if(sobjectField.isTypeBoolean()) {
						cmValue.setValue(TypeUtils.toBoolean(cmFieldValue));
					} else if(sobjectField.isTypeDate() || sobjectField.isTypeDatetime()) {
						// Date and datetime values go straight to toUtilDate, without the toDate
						// or toDateTime parsing used in convertFieldValue.
						cmValue.setValue(TypeUtils.toUtilDate(cmFieldValue));
					} else {
						cmValue.setValue(cmFieldValue);
					}
				}
				return cmValue;
			}).toArray(CustomMetadataValue[]::new));
			
			insertRecords.add(r);
			
			return m;
		}).filter(Objects::nonNull).toArray(CustomMetadata[]::new);
		return apiObjects;
	}
	
	/**
	 * Every record in the set is deleted by its type-qualified name, using the stored name first
	 * and then DeveloperName. A record with neither gets an error and is skipped, and
	 * deleteRecords stays aligned with deleteNames.
	 */
	public SfdcRecordSet deleteCustomMetadata(SfdcRecordSet deleteSet, IProgressMonitor monitor) {
		
		monitor.subTask("Deleting " + deleteSet.getRecords().size() + " records ");
		
		List<SfdcRecord> deleteRecords = new ArrayList<>();

		try {
			List<String> deleteNames = deleteSet.getRecords().stream().map(r -> {
				String name = Dtils.firstNotBlank(r.getCustomMetadataName(), r.getString("DeveloperName"));
				if(StringUtils.isBlank(name)) {
					r.addError("Field [DeveloperName] cannot be blank");
					return null;
				}
				deleteRecords.add(r);
				return deleteSet.getSobject().getName() + "." + name;
			}).filter(Objects::nonNull).collect(Collectors.toList());
			
			if(!deleteNames.isEmpty()) {
				List<com.sforce.soap.metadata.DeleteResult> results = metadataApi.deleteMetadata("CustomMetadata", deleteNames);
				resultHandler.applyMetadataDeleteResults(deleteRecords, results);
			}
			return deleteSet;
		} catch (Exception e) {
			throw ApiExecutorBase.toRuntimeException(e);
		}
	}
	
	/**
	 * Applies only to custom metadata objects. For them, Label and DeveloperName in any letter
	 * case are never sent as values.
	 */
	private boolean isSkippedMetadataValue(SobjectDetails details, FieldValue v) {
		if(details.isCustomMetadataObject() && METADATA_RESERVED_FIELDS.contains(v.getName().toLowerCase())) {
			return true;
		}
		return false;
	}

	/**
	 * Renames the list view when name and developerName differ, compared case-sensitively. It then
	 * reads the view under the new developer name, sets the label and writes it back. A failed
	 * save result raises a SystemException, and every exception leaves wrapped in a
	 * RuntimeException.
	 */
	public void saveListView(String objectName, String name, String developerName, String label) {
		try {
			if(!name.equals(developerName)) {
				com.sforce.soap.metadata.SaveResult res = 
						metadataApi.renameMetadata(MetadataType.ListView.toString(), objectName + "." + name, objectName + "." + developerName);
				if(!res.isSuccess()) {
					throw new SystemException(resultHandler.formatMetadataErrors(res));
				}
			}
			// The list view is read first, so the update keeps its columns and filters.
			ListView lv = (ListView) metadataApi.readMetadata(MetadataType.ListView.toString(),
					Dtils.listOf(objectName + "." + developerName)).getRecords()[0];
			// Only the label changes. If the read returns no record, indexing the first element
			// fails and the failure surfaces through the same RuntimeException wrapping.
			lv.setLabel(label);
			
			com.sforce.soap.metadata.SaveResult[] results = metadataApi.updateMetadata(new Metadata[] { lv });
			for(com.sforce.soap.metadata.SaveResult res : results) {
				if(!res.isSuccess()) {
					throw new SystemException(resultHandler.formatMetadataErrors(res));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
