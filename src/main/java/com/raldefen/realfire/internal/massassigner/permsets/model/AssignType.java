/*
 * The state a grid cell is set to: assigned or unassigned.
 */
package com.raldefen.realfire.internal.massassigner.permsets.model;

public enum AssignType {
	assigned,
	unassigned,
}
