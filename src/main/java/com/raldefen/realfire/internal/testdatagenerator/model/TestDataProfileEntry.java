/*
 * Mutable bean with chained setters whose settings live in a TestDataProps. getProperties and
 * setProperties expose those settings as a plain map for JSON. getProps is hidden from JSON and
 * hands editors the live object.
 */
package com.raldefen.realfire.internal.testdatagenerator.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One column of a test data profile: the field name, the test data type (its key or label), an
 * optional transform formula and the settings of the type.
 */
public class TestDataProfileEntry {

	private String field;
	private String type;
	private String transformFormula;
	/**
	 * Never null: it starts as an empty TestDataProps, and setProperties always installs a new
	 * one.
	 */
	private TestDataProps props = new TestDataProps();

	public TestDataProfileEntry() {
	}

	/**
	 * A copy with its own settings.
	 */
	public TestDataProfileEntry(TestDataProfileEntry other) {
		this.field = other.field;
		this.type = other.type;
		this.transformFormula = other.transformFormula;
		// Passing a new LinkedHashMap means the copy's settings live in their own TestDataProps,
		// keeping the order of other's keys.
		setProperties(new LinkedHashMap<>(other.getProperties()));
	}

	public String getField() {
		return field;
	}

	public TestDataProfileEntry setField(String field) {
		this.field = field;
		return this;
	}

	public String getType() {
		return type;
	}

	public TestDataProfileEntry setType(String type) {
		this.type = type;
		return this;
	}

	public String getTransformFormula() {
		return transformFormula;
	}

	public TestDataProfileEntry setTransformFormula(String transformFormula) {
		this.transformFormula = transformFormula;
		return this;
	}

	/**
	 * The settings as stored in the profile file.
	 */
	public Map<String, Object> getProperties() {
		return props.getValues();
	}

	public TestDataProfileEntry setProperties(Map<String, Object> properties) {
		// The props object is replaced rather than cleared. A TestDataProps obtained earlier from
		// getProps no longer belongs to the entry, so an open editor holding it must be rebuilt. A
		// null map leaves the entry with empty settings.
		this.props = new TestDataProps();
		if (properties != null) {
			// Each pair goes through props.set in the map's iteration order.
			properties.forEach(props::set);
		}
		return this;
	}

	/**
	 * The settings; changes made through it are part of the entry.
	 */
	@JsonIgnore
	public TestDataProps getProps() {
		return props;
	}

	@Override
	public String toString() {
		return "TestDataProfileEntry [field=" + field + ", type=" + type + ", transformFormula=" + transformFormula + ", properties="
				+ getProperties() + "]";
	}
}
