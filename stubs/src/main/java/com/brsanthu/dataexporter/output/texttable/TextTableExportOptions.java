/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.output.texttable.TextTableExportOptions
 * (not served by Maven Central): the table's border style.
 */
package com.brsanthu.dataexporter.output.texttable;

import com.brsanthu.dataexporter.ExportOptions;

public class TextTableExportOptions extends ExportOptions {
	private TextTableExportStyle style = TextTableExportStyle.CLASSIC;

	public TextTableExportStyle getStyle() {
		return style;
	}

	public void setStyle(TextTableExportStyle style) {
		this.style = style == null ? TextTableExportStyle.CLASSIC : style;
	}
}
