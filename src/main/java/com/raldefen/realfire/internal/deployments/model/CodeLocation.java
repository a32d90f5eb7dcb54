/*
 * Holds one location with fluent setters. All four values are primitives and read 0 until set.
 */
package com.raldefen.realfire.internal.deployments.model;

/**
 * A code location of a coverage result (a SOQL or DML statement): line, column, executions and time.
 */
public class CodeLocation {

	/**
	 * Line and column are stored as given; nothing here checks that they are positive.
	 */
	private int line;
	private int column;
	private int executions;
	/**
	 * A double, unlike the counts, so that fractional times keep their fraction.
	 */
	private double time;

	public int getLine() {
		return line;
	}

	public CodeLocation setLine(int line) {
		this.line = line;
		return this;
	}

	public int getColumn() {
		return column;
	}

	public CodeLocation setColumn(int column) {
		this.column = column;
		return this;
	}

	public int getExecutions() {
		return executions;
	}

	public CodeLocation setExecutions(int executions) {
		this.executions = executions;
		return this;
	}

	public double getTime() {
		return time;
	}

	public CodeLocation setTime(double time) {
		this.time = time;
		return this;
	}


}
