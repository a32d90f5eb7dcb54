/*
 * Searchable item that is not a group; its getPriority reports 0.
 */
package com.raldefen.realfire.internal.fields;

class ColumnFilter extends SearchableItem {
	public ColumnFilter(String label, String value) {
		super(label, value);
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
