/*
 * Mutable bean recording which ObjectAccessType values one proset enables, with chained setters
 * and a compact letter code built from that set.
 */
package com.raldefen.realfire.internal.usersmgmt.model;

import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.EnumSet;
import java.util.Set;

/**
 * Object access one proset (profile or permset) gives a user: the set of enabled access types.
 */
public class UserObjectAccessEntry {

	private Proset proset;
	/**
	 * Starts empty, so a new entry has no access and getAccessCode returns "".
	 */
	private Set<ObjectAccessType> enabled = EnumSet.noneOf(ObjectAccessType.class);

	public Proset getProset() {
		return proset;
	}

	public UserObjectAccessEntry setProset(Proset proset) {
		this.proset = proset;
		return this;
	}

	public boolean isEnabled(ObjectAccessType type) {
		return enabled.contains(type);
	}

	public UserObjectAccessEntry setAccess(ObjectAccessType type, boolean enable) {
		// Because this is a set, enabling a type twice or disabling one that was never enabled
		// changes nothing.
		if (enable)
			enabled.add(type);
		else
			enabled.remove(type);
		return this;
	}

	/**
	 * Same letters as ObjectPermission.getAccessCode, in the same order: C, R, U, D, V, M. No
	 * access gives "".
	 */
	public String getAccessCode() {
		// Letters are appended in a fixed order, whatever order the types were set in. For
		// example, enabling update, read and create gives "CRU".
		return (isEnabled(ObjectAccessType.create) ? "C" : "") + (isEnabled(ObjectAccessType.read) ? "R" : "")
				+ (isEnabled(ObjectAccessType.update) ? "U" : "") + (isEnabled(ObjectAccessType.delete) ? "D" : "")
				+ (isEnabled(ObjectAccessType.viewall) ? "V" : "") + (isEnabled(ObjectAccessType.modifyall) ? "M" : "");
	}
}
