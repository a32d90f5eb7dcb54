/*
 * Connection exception subtype for warnings, created bare or with only a message.
 */
package com.raldefen.realfire.internal.connection;

public class ConnectionWarningException extends ConnectionException {

	public ConnectionWarningException() {
		super();
	}

	public ConnectionWarningException(String message) {
		super(message);
	}

}
