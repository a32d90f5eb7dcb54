/*
 * Lists the three proset kinds, each with a display label that getLabel and getUILabel both
 * return; permset_license is neither a profile nor a permset for isProfile and isPermset.
 */
package com.raldefen.realfire.internal.prosetgroups.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum ProsetType implements UILabelProvider {
	profile("Profile"),
	permset("Permset"),
	permset_license("Permset License")
	;
	
	private String label;

	private ProsetType(String pLabel) {
		this.label = pLabel;
	}
	
	public boolean isPermset() {
		if (this == permset) {
			return true;
		}
		return false;
	}

	public boolean isProfile() {
		if (this == profile) {
			return true;
		}
		return false;
	}
	
	public String getLabel() {
		return label;
	}

	@Override
	public String getUILabel() {
		return label;
	}
}
