/*
 * Holds one toggleable automation entry (an Apex trigger, validation rule, workflow rule or flow
 * definition) with its active flag, version, audit fields and a list of reference strings. Setters
 * return this so loaders can chain them. equals and hashCode use name plus type only, while the
 * model tracks each instance by its random key instead.
 */
package com.raldefen.realfire.internal.actionstoggler;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ActionToggleItem implements UILabelProvider {
	
	/**
	 * Each instance gets its own random value, and the model keys its baseline copies by it, so
	 * two items stay apart even when equals treats them as the same.
	 */
	private String key = UiUtils.randomUuid();
	private String recordId; // salesforce metadata id
	
	private MetadataType type;
	/**
	 * Object name plus "." plus rule name for rules (e.g. "Account.Rule1"), the bare name for
	 * triggers; matched against listed resources to fill the audit fields.
	 */
	private String fullName;
	
	private String objectName;
	private String name;
	private String label;
	private String description;
	
	private String createdByName;
	private ZonedDateTime createdDate;
	private String lastModifiedByName;
	private ZonedDateTime lastModifiedDate;
	
	
	private boolean active;
	/**
	 * Holds the API version for triggers and the latest version number for flows; flow deploys
	 * cast it to int.
	 */
	private double version;
	
	/**
	 * Starts empty; the model's updateBaseline keeps the old baseline for any item that still has
	 * entries here.
	 */
	private List<String> references = new ArrayList<>();

	public MetadataType getType() {
		return type;
	}

	public ActionToggleItem setType(MetadataType type) {
		this.type = type;
		return this;
	}

	public String getName() {
		return name;
	}

	public ActionToggleItem setName(String name) {
		this.name = name;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public ActionToggleItem setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public ActionToggleItem setDescription(String description) {
		this.description = description;
		return this;
	}

	public boolean isActive() {
		return active;
	}

	public ActionToggleItem setActive(boolean active) {
		this.active = active;
		return this;
	}

	public String getObjectName() {
		return objectName;
	}

	public ActionToggleItem setObjectName(String objectName) {
		this.objectName = objectName;
		return this;
	}

	public double getVersion() {
		return version;
	}

	public ActionToggleItem setVersion(double version) {
		this.version = version;
		return this;
	}

	@Override
	public String getUILabel() {
		// This joined text is both the sort key and the text searched by the model's
		// case-insensitive filter, so every field here is searchable; a null field appears as the
		// text "null".
		return UiUtils.toTitleCase(getType().name()) + " " + getObjectName() + " " + getLabel() + " " + getName() + " " 
				+ getDescription() + " " + getCreatedByName() + " " + getLastModifiedByName();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ActionToggleItem other = (ActionToggleItem) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (type != other.type)
			return false;
		return true;
	}

	public boolean hasReferences() {
		return !references.isEmpty();
	}

	public List<String> getReferences() {
		return references;
	}

	public String getKey() {
		return key;
	}

	public void clearReferences() {
		references.clear();
	}

	public String getCreatedByName() {
		return createdByName;
	}

	public ActionToggleItem setCreatedByName(String createdByName) {
		this.createdByName = createdByName;
		return this;
	}

	public ZonedDateTime getCreatedDate() {
		return createdDate;
	}

	public ActionToggleItem setCreatedDate(ZonedDateTime createdDate) {
		this.createdDate = createdDate;
		return this;
	}

	public String getLastModifiedByName() {
		return lastModifiedByName;
	}

	public ActionToggleItem setLastModifiedByName(String lastModifiedByName) {
		this.lastModifiedByName = lastModifiedByName;
		return this;
	}

	public ZonedDateTime getLastModifiedDate() {
		return lastModifiedDate;
	}

	public ActionToggleItem setLastModifiedDate(ZonedDateTime lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
		return this;
	}

	public String getFullName() {
		return fullName;
	}

	public ActionToggleItem setFullName(String fullName) {
		this.fullName = fullName;
		return this;
	}

	public String getRecordId() {
		return recordId;
	}

	public ActionToggleItem setRecordId(String recordId) {
		this.recordId = recordId;
		return this;
	}
	
}
