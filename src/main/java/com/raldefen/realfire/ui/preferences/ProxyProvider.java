/*
 * Holds the application-wide proxy setting as a NetworkConfig, built once when the class loads and
 * rebuilt by reinit. Host and port come from auto-detection or from the saved preferences,
 * credentials come from preferences in both cases, and a blank host turns the whole result into
 * null.
 */
package com.raldefen.realfire.ui.preferences;

import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.realfire.internal.logging.Logger2;

import org.apache.commons.lang3.StringUtils;

public class ProxyProvider {
	/**
	 * Declared before INSTANCE so the logger already exists when the constructor runs during
	 * static initialization.
	 */
	private static final Logger2 logger = new Logger2(ProxyProvider.class.getName());
	public static ProxyProvider INSTANCE = new ProxyProvider();
	
	private static final int DEFAULT_PROXY_PORT = 8888;
	private NetworkConfig proxyInfo = null;
	
	private ProxyProvider() {
		StopWatch stopWatch = new StopWatch();
		proxyInfo = new NetworkConfig();
		if(Preferences.isProxyAutoDetect()) {
			ProxyVoleDetector detector = new ProxyVoleDetector();
			String host = detector.getHost();
			if(StringUtils.isNotBlank(host)) {
				proxyInfo.setProxyHost(host);
				// The detected port string is passed with DEFAULT_PROXY_PORT as the fallback, the
				// same as in the manual branch.
				proxyInfo.setProxyPort(Dtils.parseInt(detector.getPort(), DEFAULT_PROXY_PORT));
			}
		} else {
			proxyInfo.setProxyHost(Preferences.getProxyHost());
			proxyInfo.setProxyPort(Dtils.parseInt(Preferences.getProxyPort(), DEFAULT_PROXY_PORT));
		}
		proxyInfo.setProxyUsername(Dtils.nullIfEmpty(Preferences.getProxyUsername()));
		proxyInfo.setProxyPassword(Dtils.nullIfEmpty(Preferences.getProxyPassword()));
		// Null tells callers of getProxyInfo that no proxy is configured, even when a username or
		// password was saved.
		proxyInfo = StringUtils.isBlank(proxyInfo.getProxyHost())?null:proxyInfo;
		logger.info("Identified proxy configuration is " + proxyInfo + " in " + stopWatch);
	}
	
	public NetworkConfig getProxyInfo() {
		return proxyInfo;
	}
	
	/**
	 * Replaces the shared instance; code still holding the previous one keeps the old setting.
	 */
	public static void reinit() {
		INSTANCE = new ProxyProvider();
	}
}
