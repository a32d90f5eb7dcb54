package com.raldefen.realfire.internal.common.widgets;

/**
 * Which filesystem entries a picker accepts; "both" accepts files and folders.
 */
public enum PickTarget {
	file, folder, both;

	public boolean acceptsFiles() {
		return this == file || this == both;
	}

	public boolean acceptsFolders() {
		return this == folder || this == both;
	}
}
