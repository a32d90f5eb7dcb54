/*
 * Turns a SOQL_EXECUTE_BEGIN line into a query node. It reads the aggregation count and keeps the
 * query text whole.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * SOQL_EXECUTE_BEGIN, e.g. "SOQL_EXECUTE_BEGIN|[5]|Aggregations:0|SELECT Id FROM Account". The
 * query is the code unit name; the rows are set from the matching SOQL_EXECUTE_END.
 */
public class SoqlBeginEntry extends DebugLogCallStackEntry {

	private Integer aggregations;

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.Soql);
		String agg = StringUtils.substringAfter(StringUtils.defaultString(getDetails2()), "Aggregations:");
		// "Aggregations:0" gives 0. A missing field, or one with signs or dots, gives null.
		aggregations = StringUtils.isNumeric(agg.trim()) && !agg.trim().isEmpty() ? Integer.valueOf(agg.trim()) : null;
		// the query may contain "|", so everything after the second field is kept
		String[] parts = StringUtils.splitPreserveAllTokens(StringUtils.defaultString(details), "|", 3);
		// With "[5]|Aggregations:0|SELECT Id FROM Account WHERE Name = 'a|b'", parts[2] is the
		// whole query, including 'a|b'.
		setCodeUnitName(parts.length > 2 ? parts[2] : getDetails3());
	}

	public Integer getAggregations() {
		return aggregations;
	}

	public String getQuery() {
		return getCodeUnitName();
	}

	@Override
	public SoqlBeginEntry setRows(Integer rows) {
		super.setRows(rows);
		return this;
	}
}
