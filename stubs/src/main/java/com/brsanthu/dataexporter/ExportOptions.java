/*
 * Stand-in for data-exporter's export options base (not served by Maven Central): the options
 * every exporter has (headers on/off, line separator).
 */
package com.brsanthu.dataexporter;

public class ExportOptions {
	private boolean printHeaders = true;
	private LineSeparatorType lineSeparator = LineSeparatorType.NATIVE;

	public boolean isPrintHeaders() {
		return printHeaders;
	}

	public void setPrintHeaders(boolean printHeaders) {
		this.printHeaders = printHeaders;
	}

	public LineSeparatorType getLineSeparator() {
		return lineSeparator;
	}

	public void setLineSeparator(LineSeparatorType lineSeparator) {
		this.lineSeparator = lineSeparator == null ? LineSeparatorType.NATIVE : lineSeparator;
	}

	/** The line ending to write. */
	public String getLineSeparatorString() {
		return lineSeparator.getValue();
	}
}
