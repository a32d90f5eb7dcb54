/*
 * Each constant pairs a display label with a file extension. TEXT and TEXT_TABLE share .txt, so
 * the extension alone does not identify the format.
 */
package com.raldefen.realfire.internal.common.export;

/**
 * Output formats offered by the export dialog, each with its label and file extension.
 */
public enum ExportFormat {
	CSV("CSV", ".csv"), TEXT("Text", ".txt"), TEXT_TABLE("Text Table", ".txt"), HTML("HTML", ".html"),
	JSON("JSON", ".json"), XML("XML", ".xml"), WIKI("Wiki", ".wiki");

	private final String label;
	private final String extension;

	ExportFormat(String label, String extension) {
		this.label = label;
		this.extension = extension;
	}

	public String getLabel() {
		return label;
	}

	public String getExtension() {
		return extension;
	}
}
