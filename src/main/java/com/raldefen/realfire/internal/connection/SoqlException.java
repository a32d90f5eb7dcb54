/*
 * Business exception that keeps the failing SOQL text along with the message and cause, so
 * handlers can show the exact statement.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

/**
 * A SOQL statement failed; carries the statement as it was run.
 */
public class SoqlException extends BusinessException {
	private final String soql;

	public SoqlException(String soql, String message, Throwable cause) {
		super(message, cause);
		this.soql = soql;
	}

	public String getSoql() {
		return soql;
	}
}
