/*
 * Lists the four record events a history entry can carry.
 */
package com.raldefen.realfire.internal.editor.bindvariable.history;

/**
 * What happened to a record in a history entry.
 */
public enum RecordEventType {
	CREATED, UPDATED, LOCKED, UNLOCKED
}
