/*
 * Immutable pair built by the update parser for each SET item: the target field name and the
 * source text of its value.
 */
package com.raldefen.sfsql.sfsql;

/**
 * One "field = expression" of an update statement. The expression is a formula, kept as written.
 */
public class Assignment {

	private final String field;
	private final String expression;

	public Assignment(String field, String expression) {
		this.field = field;
		// Source text between '=' and the next top-level comma, WHERE or trailing LIMIT n,
		// original spacing kept.
		this.expression = expression;
	}

	public String getField() {
		return field;
	}

	public String getExpression() {
		return expression;
	}
}
