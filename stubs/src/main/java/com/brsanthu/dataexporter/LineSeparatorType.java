/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.LineSeparatorType (not served by Maven
 * Central): the line endings an export can use, each with the label the export dialog shows.
 */
package com.brsanthu.dataexporter;

public enum LineSeparatorType {
	NATIVE("Native (this system)", System.lineSeparator()),
	WINDOWS("Windows (CRLF)", "\r\n"),
	UNIX("Unix (LF)", "\n"),
	MAC("Classic Mac (CR)", "\r");

	private final String label;
	private final String value;

	LineSeparatorType(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	/** The characters written at the end of each line. */
	public String getValue() {
		return value;
	}
}
