/*
 * Carries one picklist value row with fluent setters; the object and field references tie the row
 * to its owner, while label, value, flags and order describe the value itself. Primitive fields
 * are false or 0 until set, and nothing here checks that the flags agree with the field.
 */
package com.raldefen.realfire.internal.reports.picklistvalues.model;

import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

/**
 * One picklist value of a picklist or multi-select picklist field, as listed by the Picklist Values report.
 */
public class PicklistValueReportEntry {
	private SobjectSummary object;
	private SobjectField field;
	private String label;
	private String value;
	/**
	 * False unless set, so an entry built without calling setActive reads as inactive.
	 */
	private boolean active;
	private boolean defaultValue;
	/**
	 * Position is whatever the caller assigns; this class does not sort by it or check for gaps
	 * and duplicates.
	 */
	private int order;
	/**
	 * Describes the owning field rather than the value, as does restrictedPicklist, so every entry
	 * of one field should carry the same setting for both.
	 */
	private boolean multiPicklist;
	private boolean restrictedPicklist;

	public SobjectSummary getObject() {
		return object;
	}

	public PicklistValueReportEntry setObject(SobjectSummary object) {
		this.object = object;
		return this;
	}

	public SobjectField getField() {
		return field;
	}

	public PicklistValueReportEntry setField(SobjectField field) {
		this.field = field;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public PicklistValueReportEntry setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getValue() {
		return value;
	}

	public PicklistValueReportEntry setValue(String value) {
		this.value = value;
		return this;
	}

	public boolean isActive() {
		return active;
	}

	public PicklistValueReportEntry setActive(boolean active) {
		this.active = active;
		return this;
	}

	public boolean isDefaultValue() {
		return defaultValue;
	}

	public PicklistValueReportEntry setDefaultValue(boolean defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}

	public int getOrder() {
		return order;
	}

	public PicklistValueReportEntry setOrder(int order) {
		this.order = order;
		return this;
	}

	public boolean isMultiPicklist() {
		return multiPicklist;
	}

	public PicklistValueReportEntry setMultiPicklist(boolean multiPicklist) {
		this.multiPicklist = multiPicklist;
		return this;
	}

	public boolean isRestrictedPicklist() {
		return restrictedPicklist;
	}

	public PicklistValueReportEntry setRestrictedPicklist(boolean restrictedPicklist) {
		this.restrictedPicklist = restrictedPicklist;
		return this;
	}
}
