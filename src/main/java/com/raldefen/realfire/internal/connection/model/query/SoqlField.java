/*
 * Describes one selected SOQL field and derives from it both the response key and the grid header,
 * each preferring the alias.
 */
package com.raldefen.realfire.internal.connection.model.query;

/**
 * A field (column) of a SOQL result: the field path as selected, its alias if any and the column
 * width in the grid.
 */
public class SoqlField {
	private String name;
	private String alias;
	private int width;

	/**
	 * Leaves width at 0 and alias null, so both derived names fall back to the field name.
	 */
	public SoqlField(String name) {
		this.name = name;
	}

	public SoqlField(String name, int width) {
		this.name = name;
		this.width = width;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public SoqlField setAlias(String alias) {
		this.alias = alias;
		return this;
	}

	public int getWidth() {
		return width;
	}

	public SoqlField setWidth(int width) {
		this.width = width;
		return this;
	}

	/** The key of the value in the query response: the alias when one is given, else the name. */
	public String getSoqlResponseName() {
		// An empty alias counts as none: name Account.Name with alias "" gives Account.Name, and
		// with alias AcctName gives AcctName.
		return alias != null && !alias.isEmpty() ? alias : name;
	}

	/** The grid column header: the alias when one is given, else the field path. */
	public String getSoqlGridColumnName() {
		return alias != null && !alias.isEmpty() ? alias : name;
	}
}
