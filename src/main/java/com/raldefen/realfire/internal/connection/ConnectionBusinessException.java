/*
 * Business exception for connection failures that carries only a message up to the common
 * BusinessException type.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

public class ConnectionBusinessException extends BusinessException {

	public ConnectionBusinessException(String message) {
		super(message);
	}
}
