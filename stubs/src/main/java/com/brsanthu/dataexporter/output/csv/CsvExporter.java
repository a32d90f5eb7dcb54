/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.output.csv.CsvExporter (not served by
 * Maven Central): writes the rows as delimited values through univocity-parsers' CsvWriter.
 */
package com.brsanthu.dataexporter.output.csv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import com.brsanthu.dataexporter.DataExporter;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

public class CsvExporter extends DataExporter {

	public CsvExporter(OutputStream out) {
		this(new CsvExportOptions(), out);
	}

	public CsvExporter(CsvExportOptions options, OutputStream out) {
		super(options, out);
	}

	@Override
	public CsvExportOptions getOptions() {
		return (CsvExportOptions) super.getOptions();
	}

	@Override
	protected void write(Writer writer) throws IOException {
		CsvWriterSettings settings = new CsvWriterSettings();
		String delimiter = getOptions().getDelimiter();
		settings.getFormat().setDelimiter(delimiter == null || delimiter.isEmpty() ? "\t" : delimiter);
		settings.getFormat().setLineSeparator(nl());
		settings.setQuoteAllFields(getOptions().isStrictQuoting());
		settings.setQuoteEscapingEnabled(true);
		settings.setNullValue("");
		settings.setEmptyValue(getOptions().isStrictQuoting() ? "\"\"" : "");
		settings.setSkipEmptyLines(false);
		settings.setIgnoreLeadingWhitespaces(false);
		settings.setIgnoreTrailingWhitespaces(false);
		CsvWriter csv = new CsvWriter(writer, settings);
		if (getOptions().isPrintHeaders()) {
			csv.writeRow(getTitles());
		}
		for (List<String> row : getTextRows()) {
			csv.writeRow(row);
		}
		csv.flush();
	}
}
