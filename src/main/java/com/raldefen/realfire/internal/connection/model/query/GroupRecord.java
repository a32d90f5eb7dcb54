/*
 * Adds type and label getters to a Group row.
 */
package com.raldefen.realfire.internal.connection.model.query;

/**
 * A Group row (public group or queue).
 */
public class GroupRecord extends SfdcRecord {

	/** Group type, e.g. Regular or Queue. */
	public String getType() {
		return getString("type");
	}

	/** E.g. "Sales Team (Regular)". */
	public String getDisplayLabel() {
		// A null name or type appears as the word null, because string concatenation converts null
		// that way.
		return getName() + " (" + getType() + ")";
	}
}
