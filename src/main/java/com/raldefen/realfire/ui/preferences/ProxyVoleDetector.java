/*
 * Reuses ProxyDetector's lookup but takes the selector from ProxySearch's default search instead
 * of the JDK default.
 */
package com.raldefen.realfire.ui.preferences;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.net.ProxySelector;

public class ProxyVoleDetector extends ProxyDetector {

	@Override
	protected ProxySelector getProxySelector() {
		return ProxySearch.getDefaultProxySearch().getProxySelector();
	}

}
