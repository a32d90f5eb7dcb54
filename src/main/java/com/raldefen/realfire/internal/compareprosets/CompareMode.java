/*
 * Enumerates the row filters a compare grid can apply; only the constants are defined here, with
 * no behavior attached.
 */
package com.raldefen.realfire.internal.compareprosets;

/**
 * View filter of the compare grids: which rows are shown besides the text filter.
 */
public enum CompareMode {
	all, modified, difference, same, error,
	anyaccess, noaccess, read, edit, create, delete, viewall, modifyall,
	assigned, unassigned, defaulton, defaultoff, hidden;
}
