/*
 * Models one Salesforce object from three sources: a summary giving name, label and kind flags;
 * describe details giving fields, parents, child relationships and stats; and a metadata retrieve
 * result giving custom field definitions. Views derived from these are cached: a lower-case field
 * lookup rebuilt whenever details are set, retrieved fields by full name, self-referencing field
 * names and sorted child relationships. The kind predicates need setSobjectSummary first, while
 * getFieldByAPI, getParentRelationships and initChildRelationships need details first. Once a
 * summary is set, label and full name come from it.
 */
package com.raldefen.realfire.ui.model;

import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.model.ChildRelationship;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ObjectComponent extends Component {
	private SobjectSummary sobjectSummary = null;
	private SobjectDetails sobjectDetails = null;
	private CustomObject retrieveResult = null;
	
	private List<ChildRelationship> childRelationships = null;
	
	/**
	 * Keyed by lower-cased field name and built only in setSobjectDetails with non-null details,
	 * so it stays null until then and keeps its entries when details are set to null.
	 */
	private transient Map<String, SobjectField> fieldByFieldName = null;
	private transient Map<String, CustomField> retrieveFieldsMap = null;
	private transient ArrayList<String> selfRefFields = null;
	/**
	 * Created with this object at construction, so the field-groups node always points back here.
	 */
	private transient ObjectFieldGroups objectFieldGroups = new ObjectFieldGroups(this);

	//No-args default constructor
	public ObjectComponent() {
	}
	
	public ObjectComponent(ComponentGroup group, String sobjectName) {
		super(group, sobjectName);
	}
	
	public ObjectComponent(ConnectionProvider connectionProvider, String sobjectName) {
		super(connectionProvider, sobjectName);
	}
	
	public ObjectFieldGroups getObjectFieldGroups() {
		return objectFieldGroups;
	}

	@JsonIgnore
	public boolean isDetailsAvailable() {
		if (sobjectDetails != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Built lazily on first use; with no retrieve result the map is empty, not null.
	 */
	public Map<String,CustomField> getRetrieveFieldsMap() {
		if (retrieveFieldsMap == null) {
			deriveRetrieveFieldsMap();
		}
		
		return retrieveFieldsMap;
	}
	
	public CustomObject getRetrieveResult() {
		return retrieveResult;
	}

	public void setRetrieveResult(CustomObject retrieveResult) {
		this.retrieveResult = retrieveResult;
		deriveRetrieveFieldsMap();
	}

	/**
	 * Keys are field full names as given, with no case folding; a later field with the same full
	 * name replaces an earlier one.
	 */
	private void deriveRetrieveFieldsMap() {
		this.retrieveFieldsMap = new HashMap<>();
		if (retrieveResult != null) {
			for(CustomField field: this.retrieveResult.getFields()) {
				retrieveFieldsMap.put(field.getFullName(), field);
			}
		}
	}

	/**
	 * This and the kind checks below delegate to the summary and throw NullPointerException until
	 * setSobjectSummary has been called.
	 */
	@JsonIgnore
	public boolean isMetadataObject() {
		return sobjectSummary.isMetadataObject();
	}
	
	@JsonIgnore
	public boolean isHistoryObject() {
		return sobjectSummary.isHistoryObject();
	}

	@JsonIgnore
	public boolean isSharingObject() {
		return sobjectSummary.isSharingObject();
	}
	
	@JsonIgnore
	public boolean isTagObject() {
		return sobjectSummary.isTagObject();
	}
	
	@JsonIgnore
	public boolean isStandardObject() {
		return sobjectSummary.isStandardDataObject();
	}
	
	@JsonIgnore
	public boolean isCustomDataObject() {
		return sobjectSummary.isCustomDataObject();
	}
	
	@JsonIgnore
	public boolean isCustom() {
		return sobjectSummary.isCustom();
	}
	
	@JsonIgnore
	public boolean isCustomMetadata() {
		return sobjectSummary.isCustomMetadataObject();
	}
	
	@JsonIgnore
	public boolean isCustomSettings() {
		return sobjectSummary.isCustomSetting();
	}
	
	@JsonIgnore
	public List<ParentField> getParentRelationships() {
		return sobjectDetails.getParentFields();
	}
	
	/**
	 * Dropping details makes isDetailsAvailable return false; the field lookup and self-reference
	 * list are left as they were.
	 */
	public void clearDetails() {
		this.sobjectDetails = null;
		this.childRelationships = null;
	}
	
	/**
	 * Returns the cached list, building it from details when absent; null when neither details nor
	 * a set list exist.
	 */
	public List<ChildRelationship> getChildRelationships() {
		deriveChildRelationships();
		return childRelationships;
	}

	/**
	 * Sorts by UI text ignoring case, so "accounts" comes before "Contacts".
	 */
	private void deriveChildRelationships() {
		if (this.childRelationships != null) {
			return;
		}
		
		if (sobjectDetails != null) {
			childRelationships = new ArrayList<ChildRelationship>();
			for(ChildField childField: sobjectDetails.getChildRelationships()) {
				ChildRelationship childRel = new ChildRelationship(childField,  this);
				childRelationships.add(childRel);
			}

			Collections.sort(childRelationships, (o1, o2)
					-> o1.getUIText().compareToIgnoreCase(o2.getUIText()));
		}
	}
	
	/**
	 * A list set here replaces the cache as is and is not re-sorted.
	 */
	public void setChildRelationShips(List<ChildRelationship> childRelationShips) {
		this.childRelationships = childRelationShips;
	}
	
	/**
	 * Re-points each cached child relationship at this object after setting its group.
	 */
	public void wireUpHierarchy(ComponentGroup group) {
		this.setGroup(group);
		if (childRelationships != null) {
			for(ChildRelationship rel: childRelationships) {
				rel.setObject(this);
			}
		}
	}
	
	public SobjectStats getSummary() {
		if (sobjectDetails != null) {
			return sobjectDetails.getStats();
		}
		
		return null;
	}
	
	/**
	 * Unlike getChildRelationships, this always rebuilds from details, with the same
	 * case-insensitive sort, and throws NullPointerException when details are null.
	 */
	public void initChildRelationships() {
		setChildRelationShips(sobjectDetails.getChildRelationships().stream().
				map(childRel -> new ChildRelationship(childRel,  this))
				.sorted((o1, o2) -> o1.getUIText()
				.compareToIgnoreCase(o2.getUIText())).collect(Collectors.toList()));
	}
	
	/**
	 * Lower-cases the argument, so "Name" and "name" find the same field.
	 */
	public SobjectField getFieldByAPI(String name) {
		return this.fieldByFieldName.get(name.toLowerCase());
	}
	
	/**
	 * Collects fields whose first reference target equals this object's name, ignoring case; a
	 * field referencing Account on Account counts, but one listing the object only as a later
	 * target does not. Cached until setSobjectDetails resets it.
	 */
	public List<String> getSelfRefFields() {
		if (selfRefFields == null) {
			selfRefFields = new ArrayList<>();
			if (sobjectDetails != null) {
				for(SobjectField field: sobjectDetails.getFields()) {
					if (field.getReferenceTo().size() > 0
				&& (field.getReferenceTo().get(0).equalsIgnoreCase(sobjectDetails.getName()))) {
						selfRefFields.add(field.getName());
					}
				}
			}
		}
		return selfRefFields;
	}

	public SobjectSummary getSobjectSummary() {
		return sobjectSummary;
	}

	/**
	 * Copies label and name into the base fields too, so they stay in step with the summary; a
	 * null summary throws NullPointerException here.
	 */
	public ObjectComponent setSobjectSummary(SobjectSummary sobjectSummary) {
		this.sobjectSummary = sobjectSummary;
		this.setLabel(sobjectSummary.getLabel());
		this.setFullName(sobjectSummary.getName());
		return this;
	}

	public SobjectDetails getSobjectDetails() {
		return sobjectDetails;
	}

	/**
	 * Clears the self-reference cache before swapping details so it is recomputed from the new
	 * fields.
	 */
	public ObjectComponent setSobjectDetails(SobjectDetails sobjectDetails) {
		this.sobjectDetails = sobjectDetails;
		selfRefFields = null;
		
		if (sobjectDetails != null) {
			this.fieldByFieldName = new HashMap<>();
			for(SobjectField field: sobjectDetails.getFields()) {
				this.fieldByFieldName.put(field.getName().toLowerCase(), field);
			}
			return this;
		}
		
		return this;
	}

	/**
	 * Prefers the summary's label, falling back to the base label when no summary is set;
	 * getFullName follows the same rule.
	 */
	public String getLabel() {
		if (this.sobjectSummary == null) {
			return super.getLabel();
		} else {
			return this.sobjectSummary.getLabel();
		}
	}

	public String getFullName() {
		if (this.sobjectSummary == null) {
			return super.getFullName();
		} else {
			return this.sobjectSummary.getName();
		}
	}
	
	public String toString() {
		return "ObjectComponent [" + getFullName() + "]";
	}

	public boolean isKnowledgeArticleObject() {
		return this.sobjectSummary.isKnowledgeArticleObject();
	}
}
