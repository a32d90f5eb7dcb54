/*
 * Business exception that keeps, beside its message, a URL the caller can open for the
 * expired-password case.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

/**
 * The user's password has expired. When known, the frontdoor URL opens the org's change-password
 * page with the session of the login.
 */
public class PasswordExpiredException extends BusinessException {

	private final String frontdoorUrl;

	/**
	 * The URL may be passed as null; nothing here checks it.
	 */
	public PasswordExpiredException(String frontdoorUrl, String message) {
		super(message);
		this.frontdoorUrl = frontdoorUrl;
	}

	public String getFrontdoorUrl() {
		return frontdoorUrl;
	}
}
