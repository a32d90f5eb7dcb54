package com.raldefen.realfire.internal.debuglogs.model;

/**
 * Kind of one physical line of a debug log file.
 */
public enum DebugLineType {
	/** An empty line. */
	EMPTY,
	/** A marker that the log was cut at its maximum size. */
	MAX_LOG,
	/** An "Execute Anonymous:" line echoing the executed code. */
	EXECUTE_ANONYMOUS,
	/** The header line with the API version and log levels. */
	HEADER,
	/** A line starting a new entry with its time stamp. */
	ENTRY,
	/** A continuation line of the previous entry. */
	PREV_ENTRY_DATA
}
