/*
 * Builds a status line such as "Showing 3 of 10 Entries" from list sizes; when the sizes are equal
 * it reads "Showing 10 Entries".
 */
package com.raldefen.realfire.internal.debuglogs;

import java.util.List;

import com.raldefen.realfire.internal.ui.UiUtils;

public class DebugLogSummaries {

	public static String summarize(List<?> filtered, List<?> entries) {
		return (filtered.size() == entries.size()) ? "Showing " + UiUtils.formatLong(filtered.size()) + " Entries"
				: "Showing " + UiUtils.formatLong(filtered.size()) + " of " + UiUtils.formatLong(entries.size())
						+ " Entries";
	}
}
