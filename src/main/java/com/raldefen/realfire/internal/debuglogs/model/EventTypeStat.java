/*
 * Holds one row of the event type statistics with fluent setters. Count and bytes start at 0 and
 * are filled by whatever code tallies the entries, while type stays null until set.
 */
package com.raldefen.realfire.internal.debuglogs.model;

/**
 * Number of entries of one event type in a log, and the bytes of their details.
 */
public class EventTypeStat {

	private LogEventType type;
	private int count;
	private long bytes;

	public LogEventType getType() {
		return type;
	}

	public EventTypeStat setType(LogEventType type) {
		this.type = type;
		return this;
	}

	public int getCount() {
		return count;
	}

	public EventTypeStat setCount(int count) {
		this.count = count;
		return this;
	}

	public long getBytes() {
		return bytes;
	}

	public EventTypeStat setBytes(long bytes) {
		this.bytes = bytes;
		return this;
	}
}
