/*
 * Unchecked exception for a failed raw query; the two-argument constructor keeps the underlying
 * exception as the cause, so it shows in stack traces.
 */
package com.raldefen.realfire.internal.connection.model.query;

/**
 * A raw SOAP query could not be executed (fault reported by the server for the query).
 */
public class QueryExecutionException extends RuntimeException {

	public QueryExecutionException(String message) {
		super(message);
	}

	public QueryExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
