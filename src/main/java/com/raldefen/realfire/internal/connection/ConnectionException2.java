/*
 * Business exception that carries a connection failure message together with its underlying cause.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

@SuppressWarnings("serial")
public class ConnectionException2 extends BusinessException {

	public ConnectionException2(String message, Throwable cause) {
		super(message, cause);
	}

}
