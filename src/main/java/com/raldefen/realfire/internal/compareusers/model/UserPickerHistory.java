/*
 * Keeps recent user selections, newest first, capped at 100 entries.
 */
package com.raldefen.realfire.internal.compareusers.model;

import java.util.ArrayList;
import java.util.List;

public class UserPickerHistory {

	private List<UserPickerSelection> entries = new ArrayList<>();

	public UserPickerHistory() {

	}

	public void add(List<UserPickerEntry> sels) {
		UserPickerSelection psel = new UserPickerSelection().setEntries(sels);
		// Equality ignores selection time, so re-adding the same ordered users moves that
		// selection to the front.
		while(entries.indexOf(psel) >= 0) {
			// remove all duplicates
			entries.remove(psel);
		}
		entries.add(0, psel);
		// At most one entry can be over the cap, so removing one restores the limit of 100.
		if (entries.size() > 100) {
			// Remove last entry
			entries.remove(entries.size() - 1);
		}
	}

	public List<UserPickerSelection> getSelections() {
		return entries;
	}

	public void clear() {
		entries.clear();
	}
}
