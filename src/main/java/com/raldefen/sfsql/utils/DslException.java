/*
 * Unchecked exception thrown by the lexer and the parser for the first syntax error they meet,
 * carrying the position that also goes into the message.
 */
package com.raldefen.sfsql.utils;

/**
 * A syntax error in a SOQL, SOSL or DML statement. The message tells what was found, and where.
 */
public class DslException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int line;
	private final int column;

	public DslException(String message) {
		this(message, 0, 0);
	}

	public DslException(String message, int line, int column) {
		super(line > 0 ? message + " at line " + line + " column " + column : message);
		this.line = line;
		this.column = column;
	}

	/** 1-based line of the error, 0 when unknown. */
	public int getLine() {
		return line;
	}

	/** 1-based column of the error, 0 when unknown. */
	public int getColumn() {
		return column;
	}
}
