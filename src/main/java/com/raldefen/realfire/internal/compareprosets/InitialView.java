/*
 * Two constants, one per tab the editor can open on.
 */
package com.raldefen.realfire.internal.compareprosets;

/**
 * The tab the Compare/Manage Profiles/Permsets Security editor opens on.
 */
public enum InitialView {
	objects, fields;
}
