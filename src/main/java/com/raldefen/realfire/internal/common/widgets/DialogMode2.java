package com.raldefen.realfire.internal.common.widgets;

/**
 * Chooses whether a file dialog opens a path or saves one.
 */
public enum DialogMode2 {
	save, open;

	public boolean isOpen() {
		return this == open;
	}

	public boolean isSave() {
		return this == save;
	}
}
