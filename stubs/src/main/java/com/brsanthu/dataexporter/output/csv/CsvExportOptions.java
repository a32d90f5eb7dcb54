/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.output.csv.CsvExportOptions (not served
 * by Maven Central): delimiter (default ",", empty means tab) and strict quoting (every value
 * quoted; otherwise only values that need it).
 */
package com.brsanthu.dataexporter.output.csv;

import com.brsanthu.dataexporter.ExportOptions;

public class CsvExportOptions extends ExportOptions {
	private String delimiter = ",";
	private boolean strictQuoting = true;

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public boolean isStrictQuoting() {
		return strictQuoting;
	}

	public void setStrictQuoting(boolean strictQuoting) {
		this.strictQuoting = strictQuoting;
	}
}
