/*
 * Holds one record's preview. Lookups through getValue and getString ignore the case of field
 * names, because values is always a case-insensitive map. getString turns a non-null value into
 * text through TypeUtils.
 */
package com.raldefen.realfire.internal.recordpreview.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.Map;

/**
 * The preview of one record: its object and the values of the preview fields, keyed by field name
 * ignoring case.
 */
public class RecordPreview {

	private String sobject;
	private Map<String, Object> values = Dtils.newMapIgnoreCase();

	public String getSobject() {
		return sobject;
	}

	public RecordPreview setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	/** Copied into a case-insensitive map, also when read back from the cache. */
	public RecordPreview setValues(Map<String, Object> values) {
		this.values = Dtils.newMapIgnoreCase();
		if (values != null) {
			// A null argument leaves an empty map rather than null. The values are copied, so
			// later changes to the argument do not show up here.
			this.values.putAll(values);
		}
		return this;
	}

	public Object getValue(String field) {
		return values.get(field);
	}

	public String getString(String field) {
		Object value = getValue(field);
		// Null stays null instead of being converted to text.
		return value == null ? null : TypeUtils.toString(value);
	}
}
