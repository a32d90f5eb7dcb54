/*
 * Bean for one record type, filled by Jackson from the describe JSON and by the fluent setters for
 * the metadata details; unknown JSON keys are ignored. The describe flags default to false when
 * they are absent, and the description, business process and compact layout assignment stay null
 * until set. Every setter returns this, so the metadata can be applied in one chain.
 */
package com.raldefen.realfire.internal.connection.model.sobject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A record type of an sObject describe, with the details read from the CustomObject metadata.
 * The describe's name is kept as the label (see the REST describe normalization).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecordTypeInfo extends Component {
	/**
	 * active and available are separate flags; nothing here links them, so one can be true while
	 * the other is false.
	 */
	private boolean active;
	private boolean available;
	private boolean defaultRecordTypeMapping;
	/**
	 * developerName and label are stored independently, and no getter falls back from one to the
	 * other.
	 */
	private String developerName;
	private boolean master;
	/**
	 * SobjectDetails.getRecordTypeByLabel compares this exactly, case included, so it must match
	 * the label a caller looks up.
	 */
	private String label;
	private String recordTypeId;
	private String description;
	private String businessProcess;
	private String compactLayoutAssignment;

	public boolean isActive() {
		return active;
	}

	public RecordTypeInfo setActive(boolean active) {
		this.active = active;
		return this;
	}

	public boolean isAvailable() {
		return available;
	}

	public RecordTypeInfo setAvailable(boolean available) {
		this.available = available;
		return this;
	}

	public boolean isDefaultRecordTypeMapping() {
		return defaultRecordTypeMapping;
	}

	public RecordTypeInfo setDefaultRecordTypeMapping(boolean defaultRecordTypeMapping) {
		this.defaultRecordTypeMapping = defaultRecordTypeMapping;
		return this;
	}

	public String getDeveloperName() {
		return developerName;
	}

	public RecordTypeInfo setDeveloperName(String developerName) {
		this.developerName = developerName;
		return this;
	}

	public boolean isMaster() {
		return master;
	}

	public RecordTypeInfo setMaster(boolean master) {
		this.master = master;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public RecordTypeInfo setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getRecordTypeId() {
		return recordTypeId;
	}

	public RecordTypeInfo setRecordTypeId(String recordTypeId) {
		this.recordTypeId = recordTypeId;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public RecordTypeInfo setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getBusinessProcess() {
		return businessProcess;
	}

	public RecordTypeInfo setBusinessProcess(String businessProcess) {
		this.businessProcess = businessProcess;
		return this;
	}

	public String getCompactLayoutAssignment() {
		return compactLayoutAssignment;
	}

	public RecordTypeInfo setCompactLayoutAssignment(String compactLayoutAssignment) {
		this.compactLayoutAssignment = compactLayoutAssignment;
		return this;
	}
}
