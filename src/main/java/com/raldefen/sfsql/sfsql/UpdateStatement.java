/*
 * Update statement, the one DML statement with a SET list; the parser hands over the assignments
 * in order and the fields their expressions read.
 */
package com.raldefen.sfsql.sfsql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * update Object set field = expression[, field = expression ...] [where condition] [limit n]
 */
public class UpdateStatement extends DmlStatement {

	private final List<Assignment> assignments = new ArrayList<>();
	/**
	 * Deduplicated ignoring case, each kept in the spelling of its first occurrence; e.g. "Amount
	 * + amount" gives only Amount.
	 */
	private final List<String> referencedFields = new ArrayList<>();

	public UpdateStatement(String text, int startOffset, int endOffset, String object, String whereCondition,
			Integer limit, List<Assignment> assignments, List<String> referencedFields) {
		super(text, startOffset, endOffset, object, whereCondition, limit);
		this.assignments.addAll(assignments);
		// Both lists are copied, so the caller may reuse its own.
		this.referencedFields.addAll(referencedFields);
	}

	public List<Assignment> getAssignments() {
		return Collections.unmodifiableList(assignments);
	}

	/** Fields the set expressions read, in order of first use. */
	public List<String> getReferencedFields() {
		return Collections.unmodifiableList(referencedFields);
	}
}
