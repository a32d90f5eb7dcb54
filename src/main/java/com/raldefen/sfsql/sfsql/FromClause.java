/*
 * Result of parsing FROM: the word after FROM and the word after it when that word is no keyword.
 */
package com.raldefen.sfsql.sfsql;

/**
 * The FROM part of a query: the object (or, in a subquery, the child relationship) queried.
 */
public class FromClause {

	private final String object;
	/**
	 * Null when no alias follows the object; the parser uses it to strip "alias." from select
	 * names.
	 */
	private final String alias;

	public FromClause(String object, String alias) {
		this.object = object;
		this.alias = alias;
	}

	public String getObject() {
		return object;
	}

	public String getAlias() {
		return alias;
	}
}
