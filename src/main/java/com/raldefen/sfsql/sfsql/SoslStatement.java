/*
 * SOSL search of which only the search term is extracted; everything after it is kept only in the
 * statement text.
 */
package com.raldefen.sfsql.sfsql;

/**
 * A SOSL search (find {...} ...).
 */
public class SoslStatement extends Statement {

	/**
	 * A {...}, quoted string or :bind token, as the lexer produced it.
	 */
	private final String searchText;

	public SoslStatement(String text, int startOffset, int endOffset, String searchText) {
		super(text, startOffset, endOffset);
		this.searchText = searchText;
	}

	/** The search term as written, with its braces or quotes. */
	public String getSearchText() {
		return searchText;
	}
}
