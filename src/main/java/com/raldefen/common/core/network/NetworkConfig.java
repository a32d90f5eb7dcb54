/*
 * Mutable settings bean whose setters return this for chaining; the fields start at null, 0 and
 * false.
 */
package com.raldefen.common.core.network;

/**
 * Proxy and TLS settings for outgoing connections.
 */
public class NetworkConfig {

	private String proxyHost;
	/**
	 * Stays 0 unless set; nothing here checks the range.
	 */
	private int proxyPort;
	private String proxyUsername;
	private String proxyPassword;
	private boolean ignoreCertErrors;

	public String getProxyHost() {
		return proxyHost;
	}

	public NetworkConfig setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
		return this;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public NetworkConfig setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
		return this;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public NetworkConfig setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
		return this;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public NetworkConfig setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
		return this;
	}

	public boolean isIgnoreCertErrors() {
		return ignoreCertErrors;
	}

	public NetworkConfig setIgnoreCertErrors(boolean ignoreCertErrors) {
		this.ignoreCertErrors = ignoreCertErrors;
		return this;
	}

	/**
	 * The password is not shown.
	 */
	@Override
	public String toString() {
		// An unset password prints as null and a set one as "***", so the output shows whether a
		// password is present without its text.
		return "NetworkConfig [proxyHost=" + proxyHost + ", proxyPort=" + proxyPort + ", proxyUsername=" + proxyUsername
				+ ", proxyPassword=" + (proxyPassword == null ? null : "***") + ", ignoreCertErrors=" + ignoreCertErrors
				+ "]";
	}
}
