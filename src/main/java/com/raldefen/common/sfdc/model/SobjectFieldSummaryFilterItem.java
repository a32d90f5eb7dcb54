/*
 * Mutable holder of one summary filter's field, operator name and compared value, with chained
 * setters. getFormulaFormat renders the filter as a single line of text, turning the operator name
 * into a symbol.
 */
package com.raldefen.common.sfdc.model;

/**
 * One filter criterion of a roll-up summary field (Metadata API FilterItem).
 */
public class SobjectFieldSummaryFilterItem {
	private String field;
	private String operation;
	private String value;
	private String valueField;

	public String getField() {
		return field;
	}

	public SobjectFieldSummaryFilterItem setField(String field) {
		this.field = field;
		return this;
	}

	public String getOperation() {
		return operation;
	}

	public SobjectFieldSummaryFilterItem setOperation(String operation) {
		this.operation = operation;
		return this;
	}

	public String getValue() {
		return value;
	}

	public SobjectFieldSummaryFilterItem setValue(String value) {
		this.value = value;
		return this;
	}

	public String getValueField() {
		return valueField;
	}

	public SobjectFieldSummaryFilterItem setValueField(String valueField) {
		this.valueField = valueField;
		return this;
	}
	/** The criterion as formula-like text, e.g. "Amount > 100" or "Type = Other". */
	public String getFormulaFormat() {
		// A compared field wins over a literal value. With neither, the text ends in a space, e.g.
		// "Amount > ". A null field prints as "null".
		return field + " " + operatorSymbol() + " " + (valueField != null ? valueField : (value == null ? "" : value));
	}

	private String operatorSymbol() {
		if (operation == null)
			return "";
		switch (operation) {
		case "equals":
			return "=";
		case "notEqual":
			return "!=";
		case "lessThan":
			return "<";
		case "greaterThan":
			return ">";
		case "lessOrEqual":
			return "<=";
		case "greaterOrEqual":
			return ">=";
		default:
			// Any other name, including an empty one, passes through unchanged, so "includes"
			// renders as "Tags includes x".
			return operation;
		}
	}
}
