/*
 * Three-way choice of which fields to show. The lower-case constant names are what name() and
 * valueOf use, and the is-methods are plain identity checks.
 */
package com.raldefen.realfire.internal.connection.model;

/**
 * Which fields a record preview (or a search) shows: the configured preview fields, the name
 * fields only, or all fields.
 */
public enum RecordPreviewFieldsType {
	preview_fields, name_fields, all_fields;

	public boolean isPreview() {
		return this == preview_fields;
	}

	public boolean isName() {
		return this == name_fields;
	}

	public boolean isAll() {
		return this == all_fields;
	}
}
