/*
 * One stored column layout entry holding the column's UI label and its width; the no-argument
 * constructor leaves the label null and the width 0.
 */
package com.raldefen.realfire.internal.common.datatable;

public class TableColumnSetting {

	private String label;
	private int width;

	public TableColumnSetting() {
	}

	public TableColumnSetting(String label, int width) {
		this.label = label;
		this.width = width;
	}

	public String getLabel() {
		return label;
	}

	public int getWidth() {
		return width;
	}
}
