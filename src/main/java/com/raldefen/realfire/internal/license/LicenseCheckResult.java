package com.raldefen.realfire.internal.license;

/**
 * Result of a license check.
 */
public enum LicenseCheckResult {
	/**
	 * These lowercase constant names are what name() returns and valueOf() expects.
	 */
	ok, exit, // exit the application
	restart // restart the application
}
