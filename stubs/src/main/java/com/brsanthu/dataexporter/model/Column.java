/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.model.Column (not served by Maven
 * Central): a titled column with a width in characters (used by the text-table output).
 */
package com.brsanthu.dataexporter.model;

public abstract class Column {
	private final String title;
	private final int width;

	protected Column(String title, int width) {
		this.title = title == null ? "" : title;
		this.width = width;
	}

	public String getTitle() {
		return title;
	}

	public int getWidth() {
		return width;
	}

	/** The cell's text; null stays null. */
	public abstract String format(Object value);
}
