/*
 * Holds the source and target connections for a data-copy step in the UI and answers object-level
 * questions about them: display labels, target objects that can be chosen, external id fields and
 * new copy objects. Labels are fetched once per object name and kept in a map per side for later
 * calls. The target connection may be absent, in which case target labels are null, the target
 * object and id-field queries return empty results, and new copy objects are not adjusted.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.datacopy.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.datacopy.DataCopyObject;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DataCopyUIContext {
	private Map<String, String> srcDisplayLabelMap = Dtils.newMapIgnoreCase();
	private Map<String, String> targetDisplayLabelMap = Dtils.newMapIgnoreCase();
	private DataloadStep step;
	private SalesforceConnection srcConn;
	private SalesforceConnection targetConn;

	public DataCopyUIContext(DataloadStep step, SalesforceConnection srcConn, SalesforceConnection targetConn) {
		super();
		this.step = step;
		// The source connection is required because ensureConnected is called on it
		// unconditionally, while a null target stays null.
		this.srcConn = srcConn.ensureConnected();
		this.targetConn = targetConn == null ? null : targetConn.ensureConnected();
	}

	/**
	 * Unlike the target variant there is no blank check, so the source connection is asked for
	 * whatever name is passed.
	 */
	public String getSrcDisplayLabel(String sobject) {
		if (!srcDisplayLabelMap.containsKey(sobject)) {
			srcDisplayLabelMap.put(sobject, srcConn.getCachedObjectDetails(sobject).getUILabel());
		}
		return srcDisplayLabelMap.get(sobject);
	}

	public String getTargetDisplayLabel(String sobject) {
		if (Dtils.isBlank(sobject) || targetConn == null) {
			return null;
		}
		// Only the first request for an object name reaches the connection; later calls read the
		// stored label.
		if (!targetDisplayLabelMap.containsKey(sobject)) {
			targetDisplayLabelMap.put(sobject, targetConn.getCachedObjectDetails(sobject).getUILabel());
		}
		return targetDisplayLabelMap.get(sobject);

	}

	public SalesforceConnection getSourceConn() {
		return srcConn;
	}

	public SalesforceConnection getTargetConn() {
		return targetConn;
	}

	public List<SobjectSummary> getTargetAvailableObjects() {
		if (targetConn == null)
			return new ArrayList<SobjectSummary>();
		// Keeps objects that are both createable and updateable and whose object type is
		// lookupable; without a target the result is an empty list.
		return targetConn.getSobjectsList(false).getSobjects().stream()
				.filter(s -> s.isCreateable() && s.isUpdateable() && s.getObjectType().isLookupable()).collect(Collectors.toList());

	}

	public Map<String, String> getTargetExternalIdFields(String sobject) {
		if(targetConn==null)
			return new HashMap<>();
		// Maps each custom field usable as an id lookup from its name to its UI label, e.g. a
		// custom lookup field Ext_Id__c labelled "Ext Id" gives {Ext_Id__c=Ext Id,
		// <default>=<default>}.
		Map<String, String> idFields=Dtils.newMapIgnoreCase();
		for(SobjectField f:targetConn.getCachedObjectDetails(sobject).getFields()) {
			if(f.isCustom() && f.isIdLookup()) {
				idFields.put(f.getName(), f.getUILabel());
			}
		}
		// Added after the loop, so the map holds at least this one entry whenever a target
		// connection exists.
		idFields.put("<default>", "<default>");
		return idFields;
	}

	public DataCopyObject createDataCopyObject(String sobject) {
		DataCopyObject obj=new DataCopyObject(sobject);
		if(targetConn!=null) {
			// Clear the target object if the target connection doesn't know it.
			if(!targetConn.isObjectKnown(sobject))
				obj.setTarget_sobject(null);
		}
		return obj;
	}

	public DataloadStep getStep() {
		return step;
	}


}
