/*
 * Holds static parsing helpers for the workflow entries; the private constructor keeps the class
 * from being instantiated.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers shared by the workflow and flow entries.
 */
final class WorkflowEntries {

	private WorkflowEntries() {
	}

	/**
	 * The last "|"-separated field, trimmed; null for null details.
	 */
	static String lastField(String details) {
		if (details == null) {
			return null;
		}
		// A trailing "|" gives "", since the text after it is empty.
		String last = details.contains("|") ? StringUtils.substringAfterLast(details, "|") : details;
		return last.trim();
	}
}
