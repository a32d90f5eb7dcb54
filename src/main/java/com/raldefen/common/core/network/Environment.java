/*
 * Four environments; only isPrd tells them apart in this code.
 */
package com.raldefen.common.core.network;

/**
 * The server environment the application talks to.
 */
public enum Environment {
	local, dev, stg, prd;

	public boolean isPrd() {
		return this == prd;
	}
}
