/*
 * A mutable field description whose setters return this for chaining; only the name decides order
 * and toString.
 */
package com.raldefen.common.core.model;

import com.raldefen.common.core.utils.Dtils;

/**
 * A named, typed field (column) with an optional label. Fields sort by name, ignoring case.
 */
public class Field implements Comparable<Field> {

	private String name;
	private String label;
	private FieldType type;

	public Field() {
	}

	public Field(String name) {
		this.name = name;
	}

	public Field(String name, FieldType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Field setName(String name) {
		this.name = name;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public Field setLabel(String label) {
		this.label = label;
		return this;
	}

	public FieldType getType() {
		return type;
	}

	public Field setType(FieldType type) {
		this.type = type;
		return this;
	}

	@Override
	public int compareTo(Field other) {
		// Label and type play no part in the order, so two fields with the same name in a
		// different case compare as equal.
		return Dtils.compareStringsIgnoreCase(name, other == null ? null : other.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
