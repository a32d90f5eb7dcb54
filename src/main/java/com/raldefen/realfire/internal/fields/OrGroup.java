/*
 * Filter group whose getPriority reports 2, the highest of the item kinds shown here.
 */
package com.raldefen.realfire.internal.fields;

class OrGroup extends FilterGroup {
	public OrGroup(String label, String value) {
		super(label, value);
	}

	@Override
	public int getPriority() {
		return 2;
	}
}
