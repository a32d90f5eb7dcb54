/*
 * Unchecked exception for connection errors, with or without a message.
 */
package com.raldefen.realfire.internal.connection;

public class ConnectionException extends RuntimeException {

	public ConnectionException() {
		super();
	}

	public ConnectionException(String errMsg) {
		super(errMsg);
	}

}
