/*
 * Describes one column of a raw query grid; its values are fixed at construction, since there are
 * no setters.
 */
package com.raldefen.realfire.internal.connection.model.query;

/**
 * A column of a raw query result: the field name, the width (in characters) of its value in the
 * record that defined the columns, and whether it holds a child relationship.
 */
public class Column {
	private String name;
	private int width;
	private boolean child;

	/**
	 * Shorthand for a plain value column that delegates with child set to false.
	 */
	public Column(String name, int width) {
		this(name, width, false);
	}

	public Column(String name, int width, boolean child) {
		this.name = name;
		this.width = width;
		this.child = child;
	}

	public String getName() {
		return name;
	}

	public int getWidth() {
		return width;
	}

	public boolean isChild() {
		return child;
	}
}
