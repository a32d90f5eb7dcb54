/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.output.xml.XmlExportOptions (not
 * served by Maven Central): pretty printing (one tag per line, indented).
 */
package com.brsanthu.dataexporter.output.xml;

import com.brsanthu.dataexporter.ExportOptions;

public class XmlExportOptions extends ExportOptions {
	private boolean prettyPrint;

	public boolean isPrettyPrint() {
		return prettyPrint;
	}

	public void setPrettyPrint(boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
	}
}
