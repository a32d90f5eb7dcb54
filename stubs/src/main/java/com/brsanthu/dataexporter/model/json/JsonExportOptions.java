/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.model.json.JsonExportOptions (not
 * served by Maven Central): pretty printing (one value per line, indented).
 */
package com.brsanthu.dataexporter.model.json;

import com.brsanthu.dataexporter.ExportOptions;

public class JsonExportOptions extends ExportOptions {
	private boolean prettyPrint;

	public boolean isPrettyPrint() {
		return prettyPrint;
	}

	public void setPrettyPrint(boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
	}
}
