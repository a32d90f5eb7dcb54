/*
 * Keeps recent proset selections newest first, capped at 100.
 */
package com.raldefen.realfire.internal.compareprosets.model;

import java.util.ArrayList;
import java.util.List;

public class ProsetPickerHistory {

	private List<ProsetPickerSelection> entries = new ArrayList<>();

	/**
	 * Removes every earlier selection equal to the new one, so picking it again moves it to the
	 * front, then drops the oldest once the list passes 100.
	 */
	public void add(List<ProsetPickerEntry> sels) {
		ProsetPickerSelection selection = new ProsetPickerSelection().setEntries(sels);
		while (entries.indexOf(selection) >= 0) {
			entries.remove(selection);
		}
		entries.add(0, selection);
		if (entries.size() > 100) {
			entries.remove(entries.size() - 1);
		}
	}

	public List<ProsetPickerSelection> getSelections() {
		return entries;
	}

	public void clear() {
		entries.clear();
	}

}
