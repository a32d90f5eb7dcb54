/*
 * Keeps a most-recent-first history of picked name groups, with duplicates removed ignoring case
 * and the size capped.
 */
package com.raldefen.realfire.internal.common.widgets.objectpicker.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * The object picker's history, newest entry first. A set of names already in the history moves to
 * the front instead of being added twice, and at most MAX_ENTRIES are kept.
 */
public class ObjectPickerSelections implements JsonSerializable {

	public static final int MAX_ENTRIES = 20;

	private List<ObjectPickerEntry> selections = new ArrayList<>();

	public List<ObjectPickerEntry> getSelections() {
		return selections;
	}

	public void setSelections(List<ObjectPickerEntry> selections) {
		this.selections = selections == null ? new ArrayList<>() : selections;
	}

	public void add(List<String> sobjects) {
		// Drops every entry with the same names in the same order, ignoring case, so re-adding a
		// group moves it to the front. [Account, Contact] and [Contact, Account] stay separate
		// entries.
		selections.removeIf(e -> sameNames(e.getSobjects(), sobjects));
		selections.add(0, new ObjectPickerEntry(sobjects));
		// Trims from the end, dropping the oldest; with 20 entries, adding a new group makes 21
		// and removes the last.
		while (selections.size() > MAX_ENTRIES) {
			selections.remove(selections.size() - 1);
		}
	}

	public void clear() {
		selections.clear();
	}

	/**
	 * Compares position by position ignoring case, so "account" equals "Account".
	 */
	private static boolean sameNames(List<String> a, List<String> b) {
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			if (!a.get(i).equalsIgnoreCase(b.get(i))) {
				return false;
			}
		}
		return true;
	}
}
