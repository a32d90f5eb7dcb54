/*
 * Reads the row count of a finished query. Its parseRows is also used for the DML and SOSL row
 * fields.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * SOQL_EXECUTE_END, e.g. "SOQL_EXECUTE_END|[5]|Rows:3".
 */
public class SoqlEndEntry extends DebugLogEntry {

	private Integer rows;

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		rows = parseRows(getDetails2());
	}

	static Integer parseRows(String field) {
		// The text after "Rows:" is trimmed, so " Rows: 12" gives 12. A field without "Rows:", or
		// with non-digits, gives null.
		String s = StringUtils.substringAfter(StringUtils.defaultString(field), "Rows:").trim();
		return !s.isEmpty() && StringUtils.isNumeric(s) ? Integer.valueOf(s) : null;
	}

	public Integer getRows() {
		return rows;
	}
}
