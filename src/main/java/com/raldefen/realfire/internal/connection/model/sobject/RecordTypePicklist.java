/*
 * Pairs a picklist name with the values a record type allows for it; both stay null until set, and
 * the setters return this for chaining.
 */
package com.raldefen.realfire.internal.connection.model.sobject;

import java.util.List;

/**
 * The values of one picklist that a record type makes available.
 */
public class RecordTypePicklist {
	private String picklist;
	private List<PicklistValue> picklistValues;

	public String getPicklist() {
		return picklist;
	}

	public RecordTypePicklist setPicklist(String picklist) {
		this.picklist = picklist;
		return this;
	}

	public List<PicklistValue> getPicklistValues() {
		return picklistValues;
	}

	public RecordTypePicklist setPicklistValues(List<PicklistValue> picklistValues) {
		this.picklistValues = picklistValues;
		return this;
	}
}
