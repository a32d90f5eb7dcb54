/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.output.text.TextExportOptions (not
 * served by Maven Central): the delimiter put between values (default a tab).
 */
package com.brsanthu.dataexporter.output.text;

import com.brsanthu.dataexporter.ExportOptions;

public class TextExportOptions extends ExportOptions {
	private String delimiter = "\t";

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
}
