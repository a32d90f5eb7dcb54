/*
 * Tab visibility choices for a cell; only DefaultOn counts as default-on.
 */
package com.raldefen.realfire.internal.compareprosets.tabs.model;

public enum TabAssignType {

	DefaultOn, DefaultOff, unassigned;
	
	public boolean isDefaultOn() {
		if (this == DefaultOn) {
			return true;
			}
		return false;
	}

}
