/*
 * Unchecked, so checked failures can be wrapped without declaring them; RsaPublicKey and
 * JsonMapper throw it with the original as cause.
 */
package com.raldefen.common.core.exception;

/**
 * An unexpected technical failure, usually wrapping a checked exception.
 */
public class SystemException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SystemException(String message) {
		super(message);
	}

	public SystemException(Throwable cause) {
		super(cause);
	}

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
