/*
 * Narrower SoqlException for execution failures. It adds no state, so catching SoqlException also
 * covers it.
 */
package com.raldefen.realfire.internal.connection;

/**
 * Executing a SOQL statement failed (parse, request or mapping error).
 */
public class SoqlExecutionException extends SoqlException {

	public SoqlExecutionException(String soql, String message, Throwable cause) {
		super(soql, message, cause);
	}
}
