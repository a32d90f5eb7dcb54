/*
 * Wraps a describe read by Jackson, keeping the field, child relationship and record type lists
 * and answering lookups on them. Field and child lookups go through case-insensitive maps, and
 * parent relationships through a derived list. All three are built on first use, stored in
 * transient fields and reset to null by clearCache, which setFields, setChildRelationships and
 * addChildField call. Record types have no cache and are scanned on each lookup. The derived
 * getters carry @JsonIgnore, so they are not written as JSON properties.
 */
package com.raldefen.realfire.internal.connection.model.sobject;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroup;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.ui.model.SobjectStats;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Full describe of one sObject (REST /sobjects/{name}/describe or the Tooling describe): the
 * summary attributes plus fields, child relationships and record types. The name lookups are
 * built lazily and dropped by clearCache whenever the field or relationship lists change.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SobjectDetails extends SobjectSummary {
	/**
	 * Starts empty, so the lookups work before a describe is loaded; adding to the list that
	 * getFields returns bypasses clearCache, leaving an already built lookup stale until
	 * clearCache is called.
	 */
	private List<SobjectField> fields = new ArrayList<>();
	private List<ChildField> childRelationships = new ArrayList<>();
	private List<RecordTypeInfo> recordTypeInfos = new ArrayList<>();
	private String networkScopeFieldName;
	private boolean listviewable;
	private boolean lookupLayoutable;
	private String description;
	private ZonedDateTime retrievedDatetime;
	private ZonedDateTime lastRefereshDatetime;

	public List<SobjectField> getFields() {
		return fields;
	}

	public SobjectDetails setFields(List<SobjectField> fields) {
		this.fields = fields;
		clearCache();
		return this;
	}

	public List<ChildField> getChildRelationships() {
		return childRelationships;
	}

	public SobjectDetails setChildRelationships(List<ChildField> childRelationships) {
		this.childRelationships = childRelationships;
		clearCache();
		return this;
	}

	public List<RecordTypeInfo> getRecordTypeInfos() {
		return recordTypeInfos;
	}

	/**
	 * No cache covers record types, so replacing this list needs no clearCache.
	 */
	public SobjectDetails setRecordTypeInfos(List<RecordTypeInfo> recordTypeInfos) {
		this.recordTypeInfos = recordTypeInfos;
		return this;
	}

	public String getNetworkScopeFieldName() {
		return networkScopeFieldName;
	}

	public SobjectDetails setNetworkScopeFieldName(String networkScopeFieldName) {
		this.networkScopeFieldName = networkScopeFieldName;
		return this;
	}

	public boolean isListviewable() {
		return listviewable;
	}

	public SobjectDetails setListviewable(boolean listviewable) {
		this.listviewable = listviewable;
		return this;
	}

	public boolean isLookupLayoutable() {
		return lookupLayoutable;
	}

	public SobjectDetails setLookupLayoutable(boolean lookupLayoutable) {
		this.lookupLayoutable = lookupLayoutable;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public SobjectDetails setDescription(String description) {
		this.description = description;
		return this;
	}

	public ZonedDateTime getRetrievedDatetime() {
		return retrievedDatetime;
	}

	public SobjectDetails setRetrievedDatetime(ZonedDateTime retrievedDatetime) {
		this.retrievedDatetime = retrievedDatetime;
		return this;
	}

	public ZonedDateTime getLastRefereshDatetime() {
		return lastRefereshDatetime;
	}

	public SobjectDetails setLastRefereshDatetime(ZonedDateTime lastRefereshDatetime) {
		this.lastRefereshDatetime = lastRefereshDatetime;
		return this;
	}

	/**
	 * Transient runtime state: stats is set from outside, and the three lookups below stay null
	 * until they are first used.
	 */
	private transient SobjectStats stats;
	private transient Map<String, SobjectField> fieldsMap;
	private transient Map<String, ChildField> childFieldsMap;
	private transient List<ParentField> parentFields;

	@JsonIgnore
	public SobjectStats getStats() {
		return stats;
	}

	public SobjectDetails setStats(SobjectStats stats) {
		this.stats = stats;
		return this;
	}

	/** The field statistics, shown in the object's header. */
	@JsonIgnore
	public SobjectStats getSummary() {
		// Returns the same object as getStats.
		return stats;
	}

	/** Drops the lazily built lookups; the next lookup rebuilds them from the lists. */
	public void clearCache() {
		fieldsMap = null;
		childFieldsMap = null;
		parentFields = null;
	}

	private Map<String, SobjectField> getFieldsMap() {
		// The map is built in a local and stored in the field only once it is complete; when two
		// fields share a name, the later one replaces the earlier, as Map.put does.
		Map<String, SobjectField> map = fieldsMap;
		if (map == null) {
			map = Dtils.newMapIgnoreCase();
			for (SobjectField field : fields) {
				map.put(field.getName(), field);
			}
			fieldsMap = map;
		}
		return map;
	}

	private Map<String, ChildField> getChildFieldsMap() {
		Map<String, ChildField> map = childFieldsMap;
		if (map == null) {
			map = Dtils.newMapIgnoreCase();
			for (ChildField field : childRelationships) {
				// Relationships without a name are skipped here, so getChildField cannot find
				// them, although they remain in the list.
				if (field.getRelationshipName() != null) {
					map.put(field.getRelationshipName(), field);
				}
			}
			childFieldsMap = map;
		}
		return map;
	}

	/** The field with that API name (any case), or null. */
	public SobjectField getField(String name) {
		// A null name returns null before the map is built or consulted.
		if (name == null)
			return null;
		return getFieldsMap().get(name);
	}

	public boolean isValidField(String name) {
		return getField(name) != null;
	}

	/** Whether the name (any case) is a lookup/master-detail field of this object. */
	public boolean isReferenceField(String name) {
		SobjectField field = getField(name);
		return field != null && field.isReference();
	}

	/** The fields the group selects; all fields when the group is null or covers all fields. */
	public List<SobjectField> getFields(FieldGroup fieldGroup) {
		if (fieldGroup == null || fieldGroup.isAllFields())
			return fields;
		return fields.stream().filter(f -> fieldGroup.isMatches(f.getName())).collect(Collectors.toList());
	}

	@JsonIgnore
	public List<SobjectField> getCreatableFields() {
		return fields.stream().filter(SobjectField::isCreateable).collect(Collectors.toList());
	}

	/** Fields usable as the matching key of an upsert: id lookup (e.g. Id) and external id fields. */
	@JsonIgnore
	public List<SobjectField> getUpsertFields() {
		// Each call filters the fields again into a new list.
		return fields.stream().filter(f -> f.isIdLookup() || f.isExternalId()).collect(Collectors.toList());
	}

	/**
	 * Lookup fields whose (first) target is this object itself, e.g. Account.ParentId. With
	 * updateableOnly only the fields the user may change are returned.
	 */
	public List<SobjectField> getSelfRefFields(boolean updateableOnly) {
		// Only the first entry of referenceTo is compared, ignoring case, with this object's name,
		// so a polymorphic field whose self target comes second is left out. Example:
		// Account.ParentId with referenceTo [Account] is kept.
		return fields.stream()
				.filter(f -> f.isReference() && !f.getReferenceTo().isEmpty()
						&& f.getReferenceTo().get(0).equalsIgnoreCase(getName()))
				.filter(f -> !updateableOnly || f.isUpdateable())
				.collect(Collectors.toList());
	}

	public boolean hasNameField() {
		// Scans the fields on every call, with no cache behind it.
		return fields.stream().anyMatch(SobjectField::isNameField);
	}

	/** The child relationship with that name (any case), or null. */
	public ChildField getChildField(String relationshipName) {
		if (relationshipName == null)
			return null;
		return getChildFieldsMap().get(relationshipName);
	}

	public boolean isChildField(String relationshipName) {
		return getChildField(relationshipName) != null;
	}

	public SobjectDetails addChildField(ChildField childField) {
		childRelationships.add(childField);
		clearCache();
		return this;
	}

	/**
	 * One parent relationship per target of each reference field that has a relationship name
	 * (polymorphic fields give one per target object).
	 */
	@JsonIgnore
	public List<ParentField> getParentFields() {
		List<ParentField> list = parentFields;
		if (list == null) {
			list = new ArrayList<>();
			for (SobjectField field : fields) {
				if (!field.isReference() || field.getRelationshipName() == null)
					continue;
				for (String target : field.getReferenceTo()) {
					// A field with cascade delete becomes MasterDetail and any other becomes
					// Lookup; a null relationship order stays null, and any other is turned into
					// its string form, e.g. 1 becomes "1".
					ParentField parent = new ParentField(target,
							field.isCascadeDelete() ? "MasterDetail" : "Lookup", field.getRelationshipName(),
							field.getRelationshipOrder() == null ? null : String.valueOf(field.getRelationshipOrder()));
					// The connection is copied when the list is built, so a connection set later
					// reaches these entries only after clearCache.
					parent.setParentObjectName(target).setLabel(field.getLabel()).setConnection(getConnection());
					parent.setObject(this);
					list.add(parent);
				}
			}
			parentFields = list;
		}
		return list;
	}

	/** The parent relationship with that relationship name (any case), or null. */
	public ParentField getParentField(String relationshipName) {
		// For a polymorphic relationship the first target in referenceTo order wins. A null name
		// matches nothing, because equalsIgnoreCase returns false for null, so the result is null.
		return getParentFields().stream().filter(p -> p.getRelationshipName().equalsIgnoreCase(relationshipName))
				.findFirst().orElse(null);
	}

	public RecordTypeInfo getRecordTypeByLabel(String label) {
		// Exact and case-sensitive, unlike the field and relationship lookups; the first record
		// type with that label wins.
		return recordTypeInfos.stream().filter(rt -> rt.getLabel() != null && rt.getLabel().equals(label)).findFirst()
				.orElse(null);
	}

	public SobjectDetails addRecordTypeInfo(RecordTypeInfo recordTypeInfo) {
		recordTypeInfos.add(recordTypeInfo);
		return this;
	}

	/** Allowed operations as letters: C(reate), R(ead), U(pdate), D(elete). */
	@JsonIgnore
	public String getCrud() {
		// Example: an object that is createable and queryable but neither updateable nor deletable
		// gives "CR", and one with no rights gives an empty string.
		return (isCreateable() ? "C" : "") + (isQueryable() ? "R" : "") + (isUpdateable() ? "U" : "")
				+ (isDeletable() ? "D" : "");
	}
}
