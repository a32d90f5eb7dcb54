/*
 * BusinessException subtype that only passes its message to the superclass; its distinct type lets
 * callers catch limit failures separately.
 */
package com.raldefen.realfire.internal.license.check;

import com.raldefen.common.core.exception.BusinessException;

public class LicenseLimitException extends BusinessException {

	public LicenseLimitException(String message) {
		super(message);
	}

}
