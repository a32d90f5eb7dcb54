/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.output.texttable.TextTableExporter (not
 * served by Maven Central): writes a bordered text table. A column is as wide as its longest
 * title or text line, but no wider than the column's width (at least 1); longer text is wrapped
 * onto further lines of the same row.
 */
package com.brsanthu.dataexporter.output.texttable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.Column;

public class TextTableExporter extends DataExporter {

	public TextTableExporter(OutputStream out) {
		this(new TextTableExportOptions(), out);
	}

	public TextTableExporter(TextTableExportOptions options, OutputStream out) {
		super(options, out);
	}

	@Override
	public TextTableExportOptions getOptions() {
		return (TextTableExportOptions) super.getOptions();
	}

	@Override
	protected void write(Writer w) throws IOException {
		List<Column> columns = getColumns();
		List<List<String>> rows = getTextRows();
		int[] widths = new int[columns.size()];
		for (int i = 0; i < widths.length; i++) {
			int longest = longestLine(columns.get(i).getTitle());
			for (List<String> row : rows) {
				longest = Math.max(longest, longestLine(row.get(i)));
			}
			widths[i] = Math.max(1, Math.min(longest, columns.get(i).getWidth() > 0 ? columns.get(i).getWidth() : longest));
		}
		TextTableExportStyle style = getOptions().getStyle();
		String border = border(widths, style);
		w.write(border);
		if (getOptions().isPrintHeaders()) {
			row(w, widths, style, getTitles());
			w.write(border);
		}
		for (List<String> row : rows) {
			row(w, widths, style, row);
		}
		if (!rows.isEmpty()) {
			w.write(border);
		}
	}

	private String border(int[] widths, TextTableExportStyle style) {
		StringBuilder sb = new StringBuilder().append(style.getCorner());
		for (int width : widths) {
			sb.append(String.valueOf(style.getHorizontal()).repeat(width + 2)).append(style.getCorner());
		}
		return sb.append(nl()).toString();
	}

	private void row(Writer w, int[] widths, TextTableExportStyle style, List<String> cells) throws IOException {
		List<List<String>> wrapped = new ArrayList<>();
		int height = 1;
		for (int i = 0; i < widths.length; i++) {
			List<String> lines = wrap(cells.get(i), widths[i]);
			wrapped.add(lines);
			height = Math.max(height, lines.size());
		}
		for (int l = 0; l < height; l++) {
			StringBuilder sb = new StringBuilder().append(style.getVertical());
			for (int i = 0; i < widths.length; i++) {
				String text = l < wrapped.get(i).size() ? wrapped.get(i).get(l) : "";
				sb.append(' ').append(text).append(" ".repeat(widths[i] - text.length())).append(' ')
						.append(style.getVertical());
			}
			w.write(sb.append(nl()).toString());
		}
	}

	private static int longestLine(String text) {
		int longest = 0;
		if (text != null) {
			for (String line : text.split("\r\n|\r|\n", -1)) {
				longest = Math.max(longest, expandTabs(line).length());
			}
		}
		return longest;
	}

	/** The text's lines, each cut into pieces of at most {@code width} characters. */
	private static List<String> wrap(String text, int width) {
		List<String> lines = new ArrayList<>();
		if (text == null || text.isEmpty()) {
			lines.add("");
			return lines;
		}
		for (String line : text.split("\r\n|\r|\n", -1)) {
			line = expandTabs(line);
			if (line.isEmpty()) {
				lines.add("");
			}
			for (int start = 0; start < line.length(); start += width) {
				lines.add(line.substring(start, Math.min(line.length(), start + width)));
			}
		}
		return lines;
	}

	private static String expandTabs(String line) {
		return line.replace("\t", "    ");
	}
}
