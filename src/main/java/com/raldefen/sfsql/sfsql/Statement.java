/*
 * Base of every parsed statement, holding its source text and its position in the script so
 * callers can map a statement back to the editor text.
 */
package com.raldefen.sfsql.sfsql;

/**
 * One statement of a script: a SOQL query, a SOSL search or a DML statement (update, delete,
 * undelete, purge). Keeps the statement's own source text, without the separating semicolon.
 */
public abstract class Statement {

	/**
	 * Substring of the script from the first token's start to the last token's end, so inner
	 * comments and spacing are kept.
	 */
	private final String text;
	private final int startOffset;
	/**
	 * Exclusive end; endOffset minus startOffset equals the length of text.
	 */
	private final int endOffset;

	protected Statement(String text, int startOffset, int endOffset) {
		this.text = text;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/** The statement as written, from its first to its last token. */
	public String getText() {
		return text;
	}

	/** Offset of the first character of the statement in the parsed script. */
	public int getStartOffset() {
		return startOffset;
	}

	/** Offset just past the last character of the statement in the parsed script. */
	public int getEndOffset() {
		return endOffset;
	}

	@Override
	public String toString() {
		// The source text, not a normalised form.
		return text;
	}
}
