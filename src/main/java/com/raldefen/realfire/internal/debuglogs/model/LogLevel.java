/*
 * Comparing two levels with compareTo tells which one logs more, since enum constants compare by
 * their declaration order.
 */
package com.raldefen.realfire.internal.debuglogs.model;

/**
 * Debug log levels from the least to the most detailed. The names are the ones the Salesforce
 * DebugLevel fields take.
 */
public enum LogLevel {
	NONE, ERROR, WARN, INFO, DEBUG, FINE, FINER, FINEST
}
