/*
 * Plain Jackson-bound entry from a field describe's picklist values; keys missing from the JSON
 * leave the Java defaults, so the flags read false, order reads 0, and validFor and
 * controlledValues read null.
 */
package com.raldefen.realfire.internal.connection.model.sobject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One picklist entry of a field describe. order is the 1-based position in the describe, and
 * controlledValues the controlling field values it is valid for (from the field's value set).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PicklistValue {
	private boolean active;
	private boolean defaultValue;
	private String label;
	private String value;
	/**
	 * Jackson reads a byte[] property from a Base64 JSON string; the setter keeps the given array
	 * itself rather than a copy.
	 */
	private byte[] validFor;
	private int order;
	/**
	 * Stays null until setControlledValues is called, since nothing in this class fills it from
	 * validFor.
	 */
	private List<String> controlledValues;

	public boolean isActive() {
		return active;
	}

	public PicklistValue setActive(boolean active) {
		this.active = active;
		return this;
	}

	public boolean isDefaultValue() {
		return defaultValue;
	}

	public PicklistValue setDefaultValue(boolean defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public PicklistValue setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getValue() {
		return value;
	}

	public PicklistValue setValue(String value) {
		this.value = value;
		return this;
	}

	public byte[] getValidFor() {
		return validFor;
	}

	public PicklistValue setValidFor(byte[] validFor) {
		this.validFor = validFor;
		return this;
	}

	public int getOrder() {
		return order;
	}

	public PicklistValue setOrder(int order) {
		this.order = order;
		return this;
	}

	public List<String> getControlledValues() {
		return controlledValues;
	}

	public PicklistValue setControlledValues(List<String> controlledValues) {
		this.controlledValues = controlledValues;
		return this;
	}
}
