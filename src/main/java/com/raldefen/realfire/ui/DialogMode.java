/*
 * Two-value mode passed to editor dialogs, with isAdd and isEdit as shorthand checks.
 */
package com.raldefen.realfire.ui;

/**
 * Whether an editor dialog adds a new item or edits an existing one.
 */
public enum DialogMode {
	add, edit;

	public boolean isAdd() {
		return this == add;
	}

	public boolean isEdit() {
		return this == edit;
	}
}
