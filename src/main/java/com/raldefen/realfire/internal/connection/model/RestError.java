/*
 * Mutable holder of an error code and message from a REST error body, with chained setters. A
 * response carries a list of these.
 */
package com.raldefen.realfire.internal.connection.model;

/**
 * One entry of a Salesforce REST error response.
 */
public class RestError {
	private String message;
	private String errorCode;

	public String getMessage() {
		return message;
	}

	public RestError setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public RestError setErrorCode(String errorCode) {
		this.errorCode = errorCode;
		return this;
	}
}
