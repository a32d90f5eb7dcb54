/*
 * Names the ways the component picker can be opened and groups them through boolean predicates
 * that callers test instead of comparing constants.
 */
package com.raldefen.realfire.internal.deployments;

public enum ComponentPickerMode {

	packagexmlselect, compare, view, retrieve, upsert, pre_delete, post_delete;

	/**
	 * True for every mode except view and compare; isAddable is the same set minus the two delete
	 * modes.
	 */
	public boolean isPickable() {
		return this == retrieve || this == upsert || this == pre_delete || this == post_delete
				|| this == packagexmlselect;
	}

	public boolean isView() {
		return this == view;
	}

	public boolean isDelete() {
		return this == post_delete || this == pre_delete;
	}

	public boolean isCompare() {
		return this == compare;
	}

	public boolean involvesTarget() {
		return this == upsert || this == post_delete || this == pre_delete || this == compare;
	}

	public boolean isAddable() {
		return this == retrieve || this == upsert || this == packagexmlselect;
	}

	public boolean isRetrieve() {
		return this == retrieve;
	}
	
	public boolean isPackageXml() {
		return this == packagexmlselect;
	}

}
