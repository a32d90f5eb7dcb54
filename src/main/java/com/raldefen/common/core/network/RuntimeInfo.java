/*
 * Reports facts about the host through one shared instance. The OS name is read once, when the
 * instance is built. Version, architecture, Java and locale values are read from system properties
 * on every call, so later changes to those properties show up. getOsType tries Windows, then Mac,
 * then Linux, and the first match wins.
 */
package com.raldefen.common.core.network;

import java.util.Locale;

/**
 * Facts about the running JVM and operating system.
 */
public class RuntimeInfo {

	public static final RuntimeInfo INSTANCE = new RuntimeInfo();

	/**
	 * Defaults to an empty string, so the lower-casing checks never meet null and all answer false
	 * when the property is missing.
	 */
	private final String osName = System.getProperty("os.name", "");

	private RuntimeInfo() {
	}

	/**
	 * "windows", "mac", "linux" or "other".
	 */
	public String getOsType() {
		if (isWindows()) {
			return "windows";
		}
		if (isMac()) {
			return "mac";
		}
		if (isLinux()) {
			return "linux";
		}
		return "other";
	}

	public boolean isWindows() {
		return osName.toLowerCase(Locale.ROOT).startsWith("windows");
	}

	public boolean isMac() {
		String os = osName.toLowerCase(Locale.ROOT);
		return os.startsWith("mac") || os.startsWith("darwin");
	}

	public boolean isLinux() {
		return osName.toLowerCase(Locale.ROOT).contains("linux");
	}

	public String getOsVersion() {
		return System.getProperty("os.version");
	}

	public String getOsArch() {
		return System.getProperty("os.arch");
	}

	public String getJavaHome() {
		return System.getProperty("java.home");
	}

	public String getJavaVendor() {
		return System.getProperty("java.vendor");
	}

	public String getJavaVersion() {
		return System.getProperty("java.version");
	}

	public String getLocale() {
		return Locale.getDefault().toString();
	}

	@Override
	public String toString() {
		return "os=" + osName + " " + getOsVersion() + " (" + getOsArch() + "), java=" + getJavaVersion() + " ("
				+ getJavaVendor() + ", " + getJavaHome() + "), locale=" + getLocale();
	}
}
