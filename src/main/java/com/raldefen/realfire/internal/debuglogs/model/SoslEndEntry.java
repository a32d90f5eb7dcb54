/*
 * Reads the row count of a finished search with the same rule as SoqlEndEntry: "Rows:2" gives 2,
 * and a missing field gives null.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.List;

/**
 * SOSL_EXECUTE_END, e.g. "SOSL_EXECUTE_END|[7]|Rows:2".
 */
public class SoslEndEntry extends DebugLogEntry {

	private Integer rows;

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		rows = SoqlEndEntry.parseRows(getDetails2());
	}

	public Integer getRows() {
		return rows;
	}
}
