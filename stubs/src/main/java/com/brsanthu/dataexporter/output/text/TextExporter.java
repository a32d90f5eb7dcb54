/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.output.text.TextExporter (not served by
 * Maven Central): writes each row as its values joined by the delimiter, unquoted, one row per
 * line (nulls as empty text).
 */
package com.brsanthu.dataexporter.output.text;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import com.brsanthu.dataexporter.DataExporter;

public class TextExporter extends DataExporter {

	public TextExporter(OutputStream out) {
		this(new TextExportOptions(), out);
	}

	public TextExporter(TextExportOptions options, OutputStream out) {
		super(options, out);
	}

	@Override
	public TextExportOptions getOptions() {
		return (TextExportOptions) super.getOptions();
	}

	@Override
	protected void write(Writer w) throws IOException {
		if (getOptions().isPrintHeaders()) {
			line(w, getTitles());
		}
		for (List<String> row : getTextRows()) {
			line(w, row);
		}
	}

	/**
	 * Column widths go unused, unlike data-exporter's TextExporter, which pads cells to column
	 * width in a bordered table.
	 */
	private void line(Writer w, List<String> cells) throws IOException {
		String delimiter = getOptions().getDelimiter() == null ? "" : getOptions().getDelimiter();
		for (int i = 0; i < cells.size(); i++) {
			if (i > 0) {
				w.write(delimiter);
			}
			w.write(cells.get(i) == null ? "" : cells.get(i));
		}
		w.write(nl());
	}
}
