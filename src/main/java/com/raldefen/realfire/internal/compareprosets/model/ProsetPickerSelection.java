/*
 * Wraps a list of picked entries with the time it was made. Two selections are equal when their
 * entry lists print the same, whatever their times.
 */
package com.raldefen.realfire.internal.compareprosets.model;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ProsetPickerSelection {
	
	private ZonedDateTime selectionTime = ZonedDateTime.now();
	private List<ProsetPickerEntry> entries = new ArrayList<>();

	public ZonedDateTime getSelectionTime() {
		return selectionTime;
	}

	public ProsetPickerSelection setSelectionTime(ZonedDateTime selectionTime) {
		this.selectionTime = selectionTime;
		return this;
	}

	public List<ProsetPickerEntry> getEntries() {
		return entries;
	}

	/**
	 * Keeps the given list itself, so later changes to that list change this selection's key and
	 * hash.
	 */
	public ProsetPickerSelection setEntries(List<ProsetPickerEntry> entries) {
		this.entries = entries;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getKey() == null) ? 0 : getKey().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ProsetPickerSelection other = (ProsetPickerSelection) obj;
		if (getKey() == null) {
			if (other.getKey() != null) {
				return false;
			}
		} else if (!getKey().equals(other.getKey())) {
			return false;
		}
		return true;
	}

	/**
	 * A list's toString joins each entry's text in order, so the same entries in another order
	 * give a different key.
	 */
	private String getKey() {
		return entries.toString();
	}

}
