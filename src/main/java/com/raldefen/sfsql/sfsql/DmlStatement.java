/*
 * Shared base of update, delete, undelete and purge: the parser fills the object name and the
 * optional tail of the statement, and the subclasses only add their kind and, for update, the SET
 * list.
 */
package com.raldefen.sfsql.sfsql;

/**
 * Common part of the DML statements: the object, the optional where condition and limit.
 */
public abstract class DmlStatement extends Statement {

	/**
	 * Object name as written, case kept.
	 */
	private final String object;
	private final String whereCondition;
	/**
	 * Null when the statement has no LIMIT; otherwise the digits after LIMIT as a number.
	 */
	private final Integer limit;

	protected DmlStatement(String text, int startOffset, int endOffset, String object, String whereCondition,
			Integer limit) {
		super(text, startOffset, endOffset);
		this.object = object;
		this.whereCondition = whereCondition;
		this.limit = limit;
	}

	public String getObject() {
		return object;
	}

	/** The condition after WHERE as written, or null without a where clause. */
	public String getWhereCondition() {
		return whereCondition;
	}

	public Integer getLimit() {
		return limit;
	}
}
