/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.output.texttable.TextTableExportStyle
 * (not served by Maven Central): the border characters of a text table.
 */
package com.brsanthu.dataexporter.output.texttable;

public enum TextTableExportStyle {
	/** +---+---+ borders, | between columns. */
	CLASSIC('+', '-', '|');

	private final char corner;
	private final char horizontal;
	private final char vertical;

	TextTableExportStyle(char corner, char horizontal, char vertical) {
		this.corner = corner;
		this.horizontal = horizontal;
		this.vertical = vertical;
	}

	public char getCorner() {
		return corner;
	}

	public char getHorizontal() {
		return horizontal;
	}

	public char getVertical() {
		return vertical;
	}
}
