/*
 * Converts a Tooling API describe result for one object into the app's SobjectDetails model.
 * Object-level flags and names are copied one for one, then private helpers map the field,
 * picklist and child relationship arrays. Each helper turns a null or empty array into a new empty
 * ArrayList. Picklist values get a 1-based order from their position in the describe result. URLs
 * are not taken from the describe result; a newly constructed SobjectUrls is set instead.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectUrls;
import com.sforce.soap.tooling.ChildRelationship;
import com.sforce.soap.tooling.DescribeSObjectResult;
import com.sforce.soap.tooling.Field;
import com.sforce.soap.tooling.PicklistEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class SobjectDetailsMapper {
	
	/**
	 * Holds no state, and each call builds a new SobjectDetails, so one mapper instance can be
	 * reused across describe results.
	 */
	public SobjectDetails toSobjectDetails(DescribeSObjectResult apiDetails) {
		SobjectDetails sobject = new SobjectDetails();
		sobject.setActivateable(apiDetails.getActivateable());
		sobject.setCreateable(apiDetails.getCreateable());
		sobject.setCustom(apiDetails.getCustom());
		sobject.setCustomSetting(apiDetails.getCustomSetting());
		sobject.setDeletable(apiDetails.getDeletable());
		sobject.setDeprecatedAndHidden(apiDetails.getDeprecatedAndHidden());
		sobject.setFeedEnabled(apiDetails.getFeedEnabled());
		sobject.setHasSubtypes(apiDetails.getHasSubtypes());
		sobject.setIsSubtype(apiDetails.getIsSubtype());
		sobject.setKeyPrefix(apiDetails.getKeyPrefix());
		sobject.setLabel(apiDetails.getLabel());
		sobject.setLabelPlural(apiDetails.getLabelPlural());
		sobject.setLayoutable(apiDetails.getLayoutable());
		sobject.setListviewable(apiDetails.getListviewable());
		sobject.setLookupLayoutable(apiDetails.getLookupLayoutable());
		sobject.setMergeable(apiDetails.getMergeable());
		sobject.setMruEnabled(apiDetails.getMruEnabled());
		sobject.setName(apiDetails.getName());
		sobject.setNetworkScopeFieldName(apiDetails.getNetworkScopeFieldName());
		sobject.setQueryable(apiDetails.getQueryable());
		sobject.setReplicateable(apiDetails.getReplicateable());
		sobject.setRetrieveable(apiDetails.getRetrieveable());
		sobject.setSearchable(apiDetails.getSearchable());
		sobject.setSearchLayoutable(apiDetails.getSearchLayoutable());
		sobject.setTriggerable(apiDetails.getTriggerable());
		sobject.setUndeletable(apiDetails.getUndeletable());
		sobject.setUpdateable(apiDetails.getUpdateable());
		
		sobject.setUrls(new SobjectUrls());
		sobject.setChildRelationships(toChildFields(apiDetails.getChildRelationships()));
		// Child relationships and fields are mapped after the scalar copies, and neither resulting
		// list is null even when the describe result has no entries.
		sobject.setFields(toSobjectFields(apiDetails.getFields()));
		return sobject;
	}

	/**
	 * Maps each Field in array order, and a null or empty array gives a mutable empty list.
	 */
	private List<SobjectField> toSobjectFields(Field[] fields) {
		if(fields == null || fields.length == 0)
			return new ArrayList<>();
		
		return Arrays.asList(fields).stream().map(f -> toSobjectField(f)).collect(Collectors.toList());
	}

	private SobjectField toSobjectField(Field f) {
		 SobjectField field = new SobjectField();
		 field.setAggregatable(f.getAggregatable());
		 field.setAutoNumber(f.getAutoNumber());
		 field.setByteLength(f.getByteLength());
		 field.setCalculated(f.getCalculated());
		 field.setCascadeDelete(f.getCascadeDelete());
		 field.setCaseSensitive(f.getCaseSensitive());
		 field.setCompoundFieldName(f.getCompoundFieldName());
		 field.setControllerName(f.getControllerName());
		 field.setCreateable(f.getCreateable());
		 field.setCustom(f.getCustom());
		 field.setDefaultedOnCreate(f.getDefaultedOnCreate());
		 // The default value goes through TypeUtils.toString before it is stored, since the model
		 // setter receives that string form.
		 field.setDefaultValue(TypeUtils.toString(f.getDefaultValue()));
		 field.setDefaultValueFormula(f.getDefaultValueFormula());
		 field.setDependentPicklist(f.getDependentPicklist());
		 field.setDeprecatedAndHidden(f.getDeprecatedAndHidden());
		 field.setDigits(f.getDigits());
		 field.setDisplayLocationInDecimal(f.getDisplayLocationInDecimal());
		 field.setEncrypted(f.getEncrypted());
		 field.setExternalId(f.getExternalId());
		 field.setExtraTypeInfo(f.getExtraTypeInfo());
		 field.setFilterable(f.getFilterable());
		 field.setGroupable(f.getGroupable());
		 field.setHighScaleNumber(f.getHighScaleNumber());
		 field.setHtmlFormatted(f.getHtmlFormatted());
		 field.setIdLookup(f.getIdLookup());
		 field.setInlineHelpText(f.getInlineHelpText());
		 field.setLabel(f.getLabel());
		 field.setLength(f.getLength());
		 field.setMask(f.getMask());
		 field.setMaskType(f.getMaskType());
		 field.setName(f.getName());
		 field.setNameField(f.getNameField());
		 field.setNamePointing(f.getNamePointing());
		 field.setNillable(f.getNillable());
		 field.setPermissionable(f.getPermissionable());
		 field.setPrecision(f.getPrecision());
		 field.setReferenceTargetField(f.getReferenceTargetField());
		 field.setRelationshipName(f.getRelationshipName());
		 field.setRelationshipOrder(f.getRelationshipOrder());
		 field.setRestrictedDelete(f.getRestrictedDelete());
		 field.setRestrictedPicklist(f.getRestrictedPicklist());
		 field.setScale(f.getScale());
		 field.setSoapType(f.getSoapType());
		 field.setSortable(f.getSortable());
		 field.setType(f.getType());
		 field.setUnique(f.getUnique());
		 field.setUpdateable(f.getUpdateable());
		 field.setWriteRequiresMasterRead(f.getWriteRequiresMasterRead());

		 // The nested arrays go through helpers that map null to an empty list, so picklistValues
		 // and referenceTo are never null after mapping.
		 field.setPicklistValues(toPicklistValues(f.getPicklistValues()));
		 field.setReferenceTo(toStringList(f.getReferenceTo()));
		return field;
	}

	private List<String> toStringList(String[] referenceTo) {
		if(referenceTo == null || referenceTo.length == 0) {
			return new ArrayList<>();
		}
		
		// Arrays.asList wraps the array itself, so the result is fixed-size and backed by that
		// array, unlike the empty ArrayList returned above.
		return Arrays.asList(referenceTo);
	}

	private List<PicklistValue> toPicklistValues(PicklistEntry[] picklistValues) {
		if(picklistValues == null || picklistValues.length == 0) 
			return new ArrayList<>();

		// The counter starts at 0 and incrementAndGet runs once per entry in array order, so three
		// entries get orders 1, 2 and 3.
		AtomicInteger counter = new AtomicInteger();
		return Arrays.asList(picklistValues).stream().map(p -> toPicklistValue(p, counter.incrementAndGet()))
				.collect(Collectors.toList());
	}

	/**
	 * Copies one picklist entry, including its validFor value unchanged, and stores the given
	 * position as its order.
	 */
	private PicklistValue toPicklistValue(PicklistEntry p, int order) {
		PicklistValue v = new PicklistValue();
		v.setActive(p.getActive());
		v.setDefaultValue(p.getDefaultValue());
		v.setLabel(p.getLabel());
		v.setValidFor(p.getValidFor());
		v.setValue(p.getValue());
		v.setOrder(order);
		return v;
	}

	/**
	 * Uses the same null-to-empty rule as for fields, and each relationship becomes one ChildField
	 * in array order.
	 */
	private List<ChildField> toChildFields(ChildRelationship[] childRelationships) {
		
		if(childRelationships == null || childRelationships.length == 0)
			return new ArrayList<>();
		
		return Arrays.asList(childRelationships).stream().map(c -> toChildField(c)).collect(Collectors.toList());
	}

	/**
	 * Copies only the child object, field, relationship name, cascade and restricted delete flags
	 * and the deprecation flag.
	 */
	private ChildField toChildField(ChildRelationship c) {
		ChildField cf = new ChildField();
		cf.setCascadeDelete(c.getCascadeDelete());
		cf.setChildSObject(c.getChildSObject());
		cf.setDeprecatedAndHidden(c.getDeprecatedAndHidden());
		cf.setField(c.getField());
		cf.setRelationshipName(c.getRelationshipName());
		cf.setRestrictedDelete(c.getRestrictedDelete());
		return cf;
	}
}
