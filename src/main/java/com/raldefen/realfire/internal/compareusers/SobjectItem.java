/*
 * Holds an immutable name and label pair for a grid row, showing the label and falling back to the
 * name.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.common.core.utils.Dtils;

/**
 * One row of the Compare Users grid: the name of the compared item (object, field, tab,
 * permission or setup entity) and its label.
 */
public class SobjectItem {

	private final String name;
	private final String label;

	public SobjectItem(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	/**
	 * The label, or the name when the item has no label.
	 */
	public String getLabel() {
		// Falls back to the name for any label that Dtils.isBlank reports as blank; getDisplayText
		// shows this same value.
		return Dtils.isBlank(label) ? name : label;
	}

	/**
	 * Text of the row header.
	 */
	public String getDisplayText() {
		return getLabel();
	}
}
