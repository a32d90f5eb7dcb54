/*
 * Two independent lists built up through the overloaded add methods, which return this for
 * chaining. Nothing ties a record's keys to the field list.
 */
package com.raldefen.realfire.internal.metadatadb.model;

import com.raldefen.common.core.model.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a query on the local metadata database: its columns as fields and its rows.
 */
public class RecordSet {

	private final List<Field> fields = new ArrayList<>();
	private final List<Record> records = new ArrayList<>();

	public RecordSet add(Field field) {
		fields.add(field);
		return this;
	}

	public RecordSet add(Record record) {
		records.add(record);
		return this;
	}

	public List<Field> getFields() {
		return fields;
	}

	public Field getField(int index) {
		// Throws IndexOutOfBoundsException for any index outside 0 to getFields().size() - 1.
		return fields.get(index);
	}

	public List<Record> getRecords() {
		// The live list, so records added through it are part of this set.
		return records;
	}
}
