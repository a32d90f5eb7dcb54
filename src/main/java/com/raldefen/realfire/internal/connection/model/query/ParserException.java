/*
 * Unchecked, so the response parsing can throw it without declaring it in any signature.
 */
package com.raldefen.realfire.internal.connection.model.query;

/**
 * The SOAP response of a raw query does not have the expected structure.
 */
public class ParserException extends RuntimeException {

	public ParserException(String message) {
		super(message);
	}
}
