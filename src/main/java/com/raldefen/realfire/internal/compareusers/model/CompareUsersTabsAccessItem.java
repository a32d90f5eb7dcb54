/*
 * Holds one profile's or permission set's assignment type for a tab; the parent model merges these
 * into an effective value.
 */
package com.raldefen.realfire.internal.compareusers.model;

import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

public class CompareUsersTabsAccessItem {

	private Proset proset;
	private TabAssignType assignType;

	public Proset getProset() {
		return proset;
	}

	public CompareUsersTabsAccessItem setProset(Proset proset) {
		this.proset = proset;
		return this;
	}

	public String getAccessCode() {
		// DefaultOn maps to N, DefaultOff to O and unassigned to U. A null type makes the switch
		// throw a NullPointerException, and any constant not listed falls through to the empty
		// string.
		switch(assignType) {
		case DefaultOn: return "N";
		case DefaultOff: return "O";
		case unassigned: return "U";
		}
		return "";
	}

	public TabAssignType getAssignType() {
		return assignType;
	}

	public CompareUsersTabsAccessItem setAssignType(TabAssignType assignType) {
		this.assignType = assignType;
		return this;
	}

}
