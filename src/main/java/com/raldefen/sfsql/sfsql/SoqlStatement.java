/*
 * Parsed query: the select list and FROM part are filled in detail, the rest of the query stays
 * only in the statement text.
 */
package com.raldefen.sfsql.sfsql;

/**
 * A SOQL query (select ... from ...). Subqueries of the select list are SoqlStatements too.
 */
public class SoqlStatement extends Statement {

	private final SelectClause selectClause;
	/**
	 * For a subquery the object is the child relationship, which is also the name of the
	 * subquery's select item.
	 */
	private final FromClause fromClause;
	private final boolean allRows;

	public SoqlStatement(String text, int startOffset, int endOffset, SelectClause selectClause, FromClause fromClause,
			boolean allRows) {
		super(text, startOffset, endOffset);
		this.selectClause = selectClause;
		this.fromClause = fromClause;
		// Set by the parser only when the last two tokens of the query are ALL and ROWS.
		this.allRows = allRows;
	}

	public SelectClause getSelectClause() {
		return selectClause;
	}

	public FromClause getFromClause() {
		return fromClause;
	}

	/** True when the query ends with ALL ROWS. */
	public boolean isAllRows() {
		return allRows;
	}
}
