/*
 * An ordered map of column values. set returns this for chaining, and setting a column again
 * replaces its value but keeps the column's first position.
 */
package com.raldefen.realfire.internal.metadatadb.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One row of the local metadata database: values by column name, in the order they were set.
 */
public class Record {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public Record set(String fieldName, Object value) {
		values.put(fieldName, value);
		return this;
	}

	public Object get(String fieldName) {
		return values.get(fieldName);
	}

	/**
	 * The column names set on this record, in the order they were set.
	 */
	public Set<String> getFields() {
		// A live view of the map's keys: removing a name from it also removes that column's value.
		return values.keySet();
	}

	public Map<String, Object> getValues() {
		// The live map, not a copy, so changes made through it change the record.
		return values;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
