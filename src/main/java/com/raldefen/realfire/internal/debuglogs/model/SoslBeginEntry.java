/*
 * Makes a search node whose name is the whole search text after the line field.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * SOSL_EXECUTE_BEGIN, e.g. "SOSL_EXECUTE_BEGIN|[7]|FIND 'acme' IN ALL FIELDS RETURNING Account".
 */
public class SoslBeginEntry extends DebugLogCallStackEntry {

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.Sosl);
		// Limit 2 keeps any "|" inside the search text in parts[1] instead of cutting the text
		// there.
		String[] parts = StringUtils.splitPreserveAllTokens(StringUtils.defaultString(details), "|", 2);
		setCodeUnitName(parts.length > 1 ? parts[1] : getDetails2());
	}
}
