/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.output.html.HtmlExporter (not served by
 * Maven Central): writes an HTML page with one table, a header row of the column titles (when
 * headers are printed) and one row per record, text escaped.
 */
package com.brsanthu.dataexporter.output.html;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import com.brsanthu.dataexporter.DataExporter;

public class HtmlExporter extends DataExporter {

	public HtmlExporter(OutputStream out) {
		this(new HtmlExportOptions(), out);
	}

	public HtmlExporter(HtmlExportOptions options, OutputStream out) {
		super(options, out);
	}

	@Override
	public HtmlExportOptions getOptions() {
		return (HtmlExportOptions) super.getOptions();
	}

	@Override
	protected void write(Writer w) throws IOException {
		line(w, 0, "<!DOCTYPE html>");
		line(w, 0, "<html>");
		line(w, 1, "<head><meta charset=\"UTF-8\"></head>");
		line(w, 1, "<body>");
		line(w, 2, "<table border=\"1\">");
		if (getOptions().isPrintHeaders()) {
			line(w, 3, "<thead>");
			row(w, "th", getTitles());
			line(w, 3, "</thead>");
		}
		line(w, 3, "<tbody>");
		for (List<String> row : getTextRows()) {
			row(w, "td", row);
		}
		line(w, 3, "</tbody>");
		line(w, 2, "</table>");
		line(w, 1, "</body>");
		line(w, 0, "</html>");
	}

	private void row(Writer w, String cellTag, List<String> cells) throws IOException {
		line(w, 4, "<tr>");
		for (String cell : cells) {
			line(w, 5, "<" + cellTag + ">" + escape(cell) + "</" + cellTag + ">");
		}
		line(w, 4, "</tr>");
	}

	private void line(Writer w, int depth, String text) throws IOException {
		if (getOptions().isPrettyPrint()) {
			for (int i = 0; i < depth; i++) {
				w.write("  ");
			}
			w.write(text);
			w.write(nl());
		} else {
			w.write(text);
		}
	}

	static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			case '\n': sb.append("<br/>"); break;
			case '\r': break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
