/*
 * Filter group whose getPriority reports 1, between ColumnFilter (0) and OrGroup (2).
 */
package com.raldefen.realfire.internal.fields;

class AndGroup extends FilterGroup {
	public AndGroup(String label, String value) {
		super(label, value);
	}

	@Override
	public int getPriority() {
		return 1;
	}
}
