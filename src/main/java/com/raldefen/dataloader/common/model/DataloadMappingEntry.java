/*
 * Describes one mapping row as plain fields with chained setters. It holds the input side (field
 * or column, type, formats) and the output side, optional default and transform formula text, and
 * an optional LookupConfig for the value. It has no logic, and any field may be null.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.model.FieldType;

/**
 * One row of a step mapping: the input field (or column) and its type and formats, the output
 * field and its type and formats, the formulas that give a default or transform the value, and an
 * optional value lookup.
 */
public class DataloadMappingEntry {

	private String input_field;
	private FieldType input_type;
	/**
	 * Formats are kept as one raw string; this class does not parse, split or check them against
	 * the type.
	 */
	private String input_formats;
	private String output_field;
	private FieldType output_type;
	private String output_formats;
	/**
	 * Both formulas are stored as text only; nothing here evaluates them or decides which one
	 * applies when both are set.
	 */
	private String default_formula;
	private String transform_formula;
	/**
	 * Null when the row has no lookup. A LookupConfig itself starts with type none, so a present
	 * but untouched config also names no lookup source.
	 */
	private LookupConfig value_lookup;

	public String getInput_field() {
		return input_field;
	}

	public DataloadMappingEntry setInput_field(String input_field) {
		this.input_field = input_field;
		return this;
	}

	public FieldType getInput_type() {
		return input_type;
	}

	public DataloadMappingEntry setInput_type(FieldType input_type) {
		this.input_type = input_type;
		return this;
	}

	public String getInput_formats() {
		return input_formats;
	}

	public DataloadMappingEntry setInput_formats(String input_formats) {
		this.input_formats = input_formats;
		return this;
	}

	public String getOutput_field() {
		return output_field;
	}

	public DataloadMappingEntry setOutput_field(String output_field) {
		this.output_field = output_field;
		return this;
	}

	public FieldType getOutput_type() {
		return output_type;
	}

	public DataloadMappingEntry setOutput_type(FieldType output_type) {
		this.output_type = output_type;
		return this;
	}

	public String getOutput_formats() {
		return output_formats;
	}

	public DataloadMappingEntry setOutput_formats(String output_formats) {
		this.output_formats = output_formats;
		return this;
	}

	public String getDefault_formula() {
		return default_formula;
	}

	public DataloadMappingEntry setDefault_formula(String default_formula) {
		this.default_formula = default_formula;
		return this;
	}

	public String getTransform_formula() {
		return transform_formula;
	}

	public DataloadMappingEntry setTransform_formula(String transform_formula) {
		this.transform_formula = transform_formula;
		return this;
	}

	public LookupConfig getValue_lookup() {
		return value_lookup;
	}

	public DataloadMappingEntry setValue_lookup(LookupConfig value_lookup) {
		this.value_lookup = value_lookup;
		return this;
	}


	@Override
	public String toString() {
		// Only the two field names are shown, and nulls print as "null": a row with only an output
		// field Id reads "null -> Id".
		return input_field + " -> " + output_field;
	}
}
