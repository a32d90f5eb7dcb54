/*
 * Pairs a bind variable's name with a mutable value, which is null until set.
 */
package com.raldefen.realfire.ui.model;

/**
 * A named bind variable of a query, with the value to put in its place.
 */
public class BindVariable {

	private String name;
	private String value;

	public BindVariable(String name) {
		// Starts without a value.
		this(name, null);
	}

	public BindVariable(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// A variable without a value prints as, for example, id=null.
		return name + "=" + value;
	}
}
