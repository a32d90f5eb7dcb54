/*
 * Groups the user entries picked together with the time they were picked. Equality and hashing use
 * only the text of the entry list, so the order of entries matters and the time does not.
 */
package com.raldefen.realfire.internal.compareusers.model;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class UserPickerSelection {

	/**
	 * Set when the object is constructed; a history re-add replaces the older object, which brings
	 * a new time.
	 */
	private ZonedDateTime selectionTime = ZonedDateTime.now();
	private List<UserPickerEntry> entries = new ArrayList<>();

	public UserPickerSelection() {
	}

	public ZonedDateTime getSelectionTime() {
		return selectionTime;
	}

	public UserPickerSelection setSelectionTime(ZonedDateTime selectionTime) {
		this.selectionTime = selectionTime;
		return this;
	}

	public List<UserPickerEntry> getEntries() {
		return entries;
	}

	public UserPickerSelection setEntries(List<UserPickerEntry> entries) {
		// Keeps the caller's list object itself, so later changes to that list change this
		// selection's key.
		this.entries = entries;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (getKey() == null ? 0 : getKey().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserPickerSelection other = (UserPickerSelection) obj;
		if (getKey() == null) {
			if (other.getKey() != null)
				return false;
		} else if (!getKey().equals(other.getKey()))
			return false;
		return true;
	}

	private String getKey() {
		// Built from List.toString, which relies on each entry's toString. A null list makes
		// equals and hashCode throw a NullPointerException.
		return entries.toString();
	}
}
