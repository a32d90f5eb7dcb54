/*
 * Immutable value the lexer produces: a kind, the matched text, and its place in the source as
 * offsets and as line and column. Keywords have no type of their own; they are words, and the
 * parser tells them apart with isKeyword.
 */
package com.raldefen.sfsql.utils;

/**
 * A token of the statement lexer, with its place in the source.
 */
final class Token {

	enum Type {
		/** identifier, keyword, number or dotted path (Account.Owner.Name, 2020, 01T00) */
		word,
		/** '...' or "..." */
		string,
		/** {...} - the SOSL search term */
		brace,
		/** :name or :5 (bind variable, or the number of LAST_N_DAYS:5) */
		bind,
		lparen, rparen, comma, semicolon, star,
		/** any other operator: = != <> < <= > >= + - / & && || ! ... */
		op
	}

	final Type type;
	final String text;
	final int start;
	final int end;
	final int line;
	final int column;

	Token(Type type, String text, int start, int end, int line, int column) {
		this.type = type;
		this.text = text;
		this.start = start;
		this.end = end;
		this.line = line;
		this.column = column;
	}

	boolean is(Type t) {
		return type == t;
	}

	/** True for a word equal to the keyword, ignoring case. */
	boolean isKeyword(String keyword) {
		return type == Type.word && text.equalsIgnoreCase(keyword);
	}

	@Override
	public String toString() {
		// Gives only the matched text, so a token joined into a message reads as it was written.
		return text;
	}
}
