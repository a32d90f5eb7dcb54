/*
 * Mutable pair of a record id and one field value from that record, built with either constructor
 * or the chained setters.
 */
package com.raldefen.realfire.internal.connection.model;

/**
 * A sample value of a field, with the id of the record it was read from.
 */
public class FieldPreviewValue {
	private String id;
	/**
	 * Kept as Object because the field's type varies, so callers must check or cast it.
	 */
	private Object value;

	public FieldPreviewValue() {
	}

	public FieldPreviewValue(String id, Object value) {
		this.id = id;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public FieldPreviewValue setId(String id) {
		this.id = id;
		return this;
	}

	public Object getValue() {
		return value;
	}

	public FieldPreviewValue setValue(Object value) {
		this.value = value;
		return this;
	}
}
