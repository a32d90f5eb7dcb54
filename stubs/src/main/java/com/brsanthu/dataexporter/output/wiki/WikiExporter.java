/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.output.wiki.WikiExporter (not served by
 * Maven Central): writes the rows as a MediaWiki table ({| ... |}), with a header row of the
 * column titles when headers are printed.
 */
package com.brsanthu.dataexporter.output.wiki;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.ExportOptions;

public class WikiExporter extends DataExporter {

	public WikiExporter(OutputStream out) {
		this(new ExportOptions(), out);
	}

	public WikiExporter(ExportOptions options, OutputStream out) {
		super(options, out);
	}

	@Override
	protected void write(Writer w) throws IOException {
		w.write("{| class=\"wikitable\"" + nl());
		if (getOptions().isPrintHeaders()) {
			w.write("! " + join(getTitles(), " !! ") + nl());
		}
		for (List<String> row : getTextRows()) {
			w.write("|-" + nl());
			w.write("| " + join(row, " || ") + nl());
		}
		w.write("|}" + nl());
	}

	private static String join(List<String> cells, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cells.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(escape(cells.get(i)));
		}
		return sb.toString();
	}

	/** Keeps cell text from being read as table markup. */
	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("|", "&#124;").replace("!", "&#33;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\r\n", "<br/>").replace("\n", "<br/>").replace("\r", "<br/>");
	}
}
