/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.model.StringColumn (not served by
 * Maven Central): a column whose values are written as their string form.
 */
package com.brsanthu.dataexporter.model;

public class StringColumn extends Column {

	public StringColumn(String title, int width) {
		super(title, width);
	}

	@Override
	public String format(Object value) {
		return value == null ? null : value.toString();
	}
}
