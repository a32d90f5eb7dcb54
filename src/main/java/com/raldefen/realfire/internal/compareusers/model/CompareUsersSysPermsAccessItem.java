package com.raldefen.realfire.internal.compareusers.model;

import com.raldefen.realfire.internal.prosetgroups.model.Proset;

public class CompareUsersSysPermsAccessItem {

	private Proset proset;
	private boolean assigned;

	public Proset getProset() {
		return proset;
	}

	public CompareUsersSysPermsAccessItem setProset(Proset proset) {
		this.proset = proset;
		return this;
	}

	/**
	 * A new item has assigned false, so it yields "U".
	 */
	public String getAccessCode() {
		return isAssigned() ? "A" : "U";
	}

	public boolean isAssigned() {
		return assigned;
	}

	public CompareUsersSysPermsAccessItem setAssigned(boolean assigned) {
		this.assigned = assigned;
		return this;
	}

}
