/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.DataExporter (not served by Maven
 * Central): collects the columns and rows it is given and, on finishExporting(), writes them to
 * the output stream (UTF-8) in the subclass's format. The stream is flushed, not closed.
 */
package com.brsanthu.dataexporter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.brsanthu.dataexporter.model.Column;

public abstract class DataExporter {
	private final ExportOptions options;
	private final OutputStream out;
	private final List<Column> columns = new ArrayList<>();
	private final List<Object[]> rows = new ArrayList<>();
	private boolean finished;

	protected DataExporter(ExportOptions options, OutputStream out) {
		this.options = options;
		this.out = out;
	}

	public ExportOptions getOptions() {
		return options;
	}

	public void addColumns(Column... cols) {
		columns.addAll(Arrays.asList(cols));
	}

	public void addRow(Object... values) {
		if (finished) {
			throw new IllegalStateException("Exporting already finished");
		}
		rows.add(values == null ? new Object[0] : values.clone());
	}

	public void finishExporting() {
		if (finished) {
			return;
		}
		finished = true;
		try {
			Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
			write(writer);
			writer.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes every column title and row in this exporter's format. */
	protected abstract void write(Writer writer) throws IOException;

	protected List<Column> getColumns() {
		return Collections.unmodifiableList(columns);
	}

	protected List<String> getTitles() {
		List<String> titles = new ArrayList<>();
		for (Column c : columns) {
			titles.add(c.getTitle());
		}
		return titles;
	}

	/** The rows as text, one entry per column (missing values as empty text, nulls as null). */
	protected List<List<String>> getTextRows() {
		List<List<String>> result = new ArrayList<>();
		for (Object[] row : rows) {
			List<String> cells = new ArrayList<>();
			for (int i = 0; i < columns.size(); i++) {
				cells.add(i < row.length ? columns.get(i).format(row[i]) : "");
			}
			result.add(cells);
		}
		return result;
	}

	protected String nl() {
		return options.getLineSeparatorString();
	}
}
