/*
 * Unchecked, with an optional cause; it adds nothing to RuntimeException but its meaning.
 */
package com.raldefen.common.core.exception;

/**
 * An expected failure the user can act on (bad input, missing record, refused operation). Its
 * message is meant to be shown as it is.
 */
public class BusinessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super(message);
	}

	public BusinessException(String message, Throwable cause) {
		super(message, cause);
	}
}
