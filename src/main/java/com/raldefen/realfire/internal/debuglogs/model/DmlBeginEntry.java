/*
 * Reads the operation, object type and row count of a DML line, and names the node after the
 * operation and object type.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * DML_BEGIN, e.g. "DML_BEGIN|[9]|Op:Insert|Type:Account|Rows:1". The name reads "Insert Account".
 */
public class DmlBeginEntry extends DebugLogCallStackEntry {

	private String operation;
	private String objectType;

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.Dml);
		// substringAfter gives "" when "Op:" is missing, so operation and objectType are never
		// null; "Op:Insert" gives "Insert".
		operation = StringUtils.substringAfter(StringUtils.defaultString(getDetails2()), "Op:");
		objectType = StringUtils.substringAfter(StringUtils.defaultString(getDetails3()), "Type:");
		String[] parts = StringUtils.splitPreserveAllTokens(StringUtils.defaultString(details), '|');
		if (parts.length > 3) {
			setRows(SoqlEndEntry.parseRows(parts[3]));
		}
		// trim drops the space when one part is empty, so a line with no Type field gives just
		// "Insert".
		setCodeUnitName((operation + " " + objectType).trim());
	}

	public String getOperation() {
		return operation;
	}

	public String getObjectType() {
		return objectType;
	}
}
