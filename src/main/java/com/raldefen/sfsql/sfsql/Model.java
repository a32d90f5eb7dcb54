/*
 * Holds the statements of one parsed script, in source order, as the parser collected them.
 */
package com.raldefen.sfsql.sfsql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A parsed script: its statements in the order they were written.
 */
public class Model {

	/**
	 * Empty statements between consecutive semicolons never appear here.
	 */
	private final List<Statement> statements = new ArrayList<>();

	public Model(List<? extends Statement> statements) {
		// The elements are copied, so later changes to the caller's list do not show here.
		this.statements.addAll(statements);
	}

	public List<Statement> getStatements() {
		// Read-only view; attempts to change it throw UnsupportedOperationException.
		return Collections.unmodifiableList(statements);
	}
}
