/*
 * Mutable holder filled by the response reader: the setters record the type, id and row number,
 * and each addField appends either a plain value or a nested group.
 */
package com.raldefen.realfire.internal.connection.model.query;

import java.util.ArrayList;
import java.util.List;

/**
 * A record read from a raw SOAP query response: its object type, id, row number and its field
 * values in document order. Parent fields have dotted names (Account.Owner.Name) and child
 * relationships hold a nested RecordGroup.
 */
public class Record {
	private String type;
	private String id;
	/**
	 * Stays 0 until setRowNo is called.
	 */
	private int rowNo;
	/**
	 * Kept in insertion order; getFields returns this live list, not a copy.
	 */
	private List<FieldValue> fields = new ArrayList<>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getRowNo() {
		return rowNo;
	}

	public void setRowNo(int rowNo) {
		this.rowNo = rowNo;
	}

	public List<FieldValue> getFields() {
		return fields;
	}

	public void addField(String name, String value) {
		fields.add(new FieldValue(name, value));
	}

	public void addField(String name, RecordGroup childGroup) {
		fields.add(new FieldValue(name, childGroup));
	}
}
