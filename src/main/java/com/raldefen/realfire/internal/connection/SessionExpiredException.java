/*
 * Business exception for an expired session; a default message is used when no message is given.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

public class SessionExpiredException extends BusinessException {

	public SessionExpiredException(String message) {
		super(message);
	}

	public SessionExpiredException() {
		super("Session has been expired");
	}

}
