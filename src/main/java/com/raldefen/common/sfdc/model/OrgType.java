/*
 * Maps each org kind to a display label and a default login host. getLoginUrl prefers the
 * system-property override over the host stored on the constant.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.utils.UILabelProvider;

/**
 * Kind of Salesforce org a connection logs in to; it decides the login host. The system property
 * realfire.salesforceLoginUrl (e.g. -Drealfire.salesforceLoginUrl=http://localhost:8089), read on
 * every call, replaces the login host of every org type.
 */
public enum OrgType implements UILabelProvider {
	production("Production", "https://login.salesforce.com"),
	sandbox("Sandbox", "https://test.salesforce.com"),
	/**
	 * Developer orgs use the same login host as production.
	 */
	devorg("Developer Org", "https://login.salesforce.com");

	public static final String LOGIN_URL_PROPERTY = "realfire.salesforceLoginUrl";

	private final String label;
	private final String loginUrl;

	private OrgType(String label, String loginUrl) {
		this.label = label;
		this.loginUrl = loginUrl;
	}

	@Override
	public String getUILabel() {
		return label;
	}

	public boolean isProduction() {
		return this == production;
	}

	/** Base URL of the login host (no trailing slash). */
	public String getLoginUrl() {
		String override = loginUrlOverride();
		return override != null ? override : loginUrl;
	}

	private static String loginUrlOverride() {
		String url = System.getProperty(LOGIN_URL_PROPERTY);
		if (url == null || url.trim().isEmpty())
			return null;
		url = url.trim();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
