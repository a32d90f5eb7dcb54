/*
 * Mutable holder for a picklist being edited: its list of values and the sort and default-first
 * flags. The dialog and the cell editor pass it between them. Setters return this so calls can be
 * chained, and toString is what the table cell shows.
 */
package com.raldefen.realfire.internal.editor.columns;

import java.util.ArrayList;
import java.util.List;

public class PicklistEditValue {
	private String label;
	/**
	 * The list starts empty, so toString can call size unless setValues was given null.
	 */
	private List<String> values = new ArrayList<>();
	private boolean sortValues, defaultFirst; 
	
	public boolean isSortValues() {
		return sortValues;
	}
	
	public PicklistEditValue setSortValues(boolean sortValues) {
		this.sortValues = sortValues;
		return this;
	}
	public boolean isDefaultFirst() {
		return defaultFirst;
	}
	public PicklistEditValue setDefaultFirst(boolean defaultFirst) {
		this.defaultFirst = defaultFirst;
		return this;
	}
	public List<String> getValues() {
		return values;
	}
	public PicklistEditValue setValues(List<String> values) {
		this.values = values;
		return this;
	} 
	
	@Override
	public String toString() {
		// Three values display as "Click to Edit (3 values)".
		return "Click to Edit (" + values.size() + " values)";
	}

	public PicklistEditValue setLabel(String label) {
		this.label = label;
		return this;
	}
}
