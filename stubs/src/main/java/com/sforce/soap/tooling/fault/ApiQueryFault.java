/*
 * Stand-in for the Salesforce Tooling API client's com.sforce.soap.tooling.fault.ApiQueryFault
 * (force-tooling-api; not served by Maven Central): a fault that also names the row and column
 * of the offending query text.
 */
package com.sforce.soap.tooling.fault;

public class ApiQueryFault extends ApiFault {
	private static final long serialVersionUID = 1L;

	/**
	 * These are read-only here; the generated class also has setRow and setColumn.
	 */
	private int row;
	private int column;

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	@Override
	public String toString() {
		return super.toString() + " row='" + row + "' column='" + column + "'";
	}
}
