/*
 * Holds the saved logs in a list. add stores marked copies, while remove and setDescription find
 * stored logs through equals on DebugLog.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The debug logs saved locally for one connection, stored as debug-logs.json.
 */
public class DebugLogsContent {

	private List<DebugLog> debugLogs = new ArrayList<>();

	public List<DebugLog> getDebugLogs() {
		return debugLogs;
	}

	public DebugLogsContent setDebugLogs(List<DebugLog> debugLogs) {
		this.debugLogs = debugLogs;
		return this;
	}

	/**
	 * Adds copies of the logs as local logs with the description. A log already in the list is
	 * replaced.
	 */
	public DebugLogsContent add(List<DebugLog> logs, String description) {
		for (DebugLog log : logs) {
			// List.remove drops only the first equal log and the copy is then appended, so a
			// replaced log moves to the end of the list.
			debugLogs.remove(log);
			debugLogs.add(log.copy().setLocal(true).setDescription(description));
		}
		return this;
	}

	public DebugLogsContent remove(DebugLog log) {
		debugLogs.remove(log);
		return this;
	}

	/**
	 * Sets the description of the stored log with the same id.
	 */
	public DebugLogsContent setDescription(DebugLog log, String description) {
		// Updates every equal log in place; when nothing matches, nothing changes.
		debugLogs.stream().filter(l -> l.equals(log)).forEach(l -> l.setDescription(description));
		return this;
	}
}
