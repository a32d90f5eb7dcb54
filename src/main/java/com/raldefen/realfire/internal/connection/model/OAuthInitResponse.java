/*
 * Pairs the OAuth status from the broker with the session logged in from it. Both are fixed at
 * construction, as there are no setters.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.license.common.oauth.OAuthStatusResponse;

/**
 * Result of the browser OAuth flow: the tokens reported by the broker and the session logged in
 * with them.
 */
public class OAuthInitResponse {
	private OAuthStatusResponse oauthStatus;
	private SfdcSession loginResponse;

	public OAuthInitResponse(OAuthStatusResponse oauthStatus, SfdcSession loginResponse) {
		this.oauthStatus = oauthStatus;
		this.loginResponse = loginResponse;
	}

	public OAuthStatusResponse getOauthStatus() {
		return oauthStatus;
	}

	public SfdcSession getLoginResponse() {
		return loginResponse;
	}
}
