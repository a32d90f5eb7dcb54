/*
 * Looks up the proxy the platform would use for one fixed HTTPS address and keeps its host and
 * port as strings. The constructor does all the work: it turns on system proxy lookup, gets a
 * selector from getProxySelector, and scans what that selector returns, so subclasses change the
 * source only by overriding that hook.
 */
package com.raldefen.realfire.ui.preferences;

import com.raldefen.common.core.exception.SystemException;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ProxyDetector {
	private String host = null;
	private String port = null;

	public ProxyDetector() {
		// Set before the selector is queried so the JDK default selector consults the operating
		// system's proxy settings.
		System.setProperty("java.net.useSystemProxies", "true");

		List<Proxy> proxies;
		try {
			ProxySelector proxySelector = getProxySelector();
			if (proxySelector == null)
				return;

			proxies = proxySelector.select(new URI("https://www.google.com/"));
			if (proxies == null)
				return;

			// The last proxy with a non-null address wins; a DIRECT entry has no address and is
			// skipped, so host stays null when only DIRECT comes back.
			for (Proxy proxy : proxies) {
				InetSocketAddress addr = (InetSocketAddress) proxy.address();
				if(addr != null) {
					host = addr.getHostName();
					port = String.valueOf(addr.getPort());
				}
			}
		} catch (URISyntaxException e) {
			throw new SystemException(e);
		}
	}

	/**
	 * Called from the constructor, so an override runs before any subclass field initializers.
	 */
	protected ProxySelector getProxySelector() {
		return ProxySelector.getDefault();
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return the port
	 */
	public String getPort() {
		return port;
	}

	@Override
	public String toString() {
		return StringUtils.isBlank(host)?"No Proxy Detected": host + ":" + port;
	}
}
