/*
 * Parses and compares three-part versions such as 1.2.3. The ordering methods all go through
 * compareVersions, which compares numeric weights, while isSameAs, isBelow and isBelowPatch
 * compare the fields directly.
 */
package com.raldefen.realfire.internal.dialogs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version2 implements Comparable {
	/**
	 * matches requires the whole string to be three dot-separated digit runs; a run may be empty,
	 * as in 1..3.
	 */
	private static Pattern VERSION_PATTERN = Pattern.compile("(\\d*)\\.(\\d*)\\.(\\d*)");

	private int major = 0;
	private int minor = 0;
	private int patch = 0;

	public Version2(int major, int minor, int patch) {
		super();
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	public Version2(String v) {
		Matcher m = VERSION_PATTERN.matcher(v);

		// A non-matching string leaves the version at 0.0.0.
		if (m.matches()) {
			this.major = Dtils.parseIntOrZero(m.group(1));
			this.minor = Dtils.parseIntOrZero(m.group(2));
			this.patch = Dtils.parseIntOrZero(m.group(3));
		}
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}

	/**
	 * Compares this version with another; negative when this one is older,
	 * positive when it is newer.
	 */
	public int compareVersions(Version2 other) {
		return TypeUtils.compare(weight(this), weight(other));
	}

	public boolean isOlderThan(Version2 other) {
		if (compareVersions(other) < 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Patch is ignored: 2.3.9 is below (2, 4) but not below (2, 3).
	 */
	public boolean isBelow(int major, int minor) {

		if (this.major < major)
			return true;

		if (this.major == major && this.minor < minor)
			return true;

		return false;
	}

	public boolean isNewerThan(Version2 other) {
		if (compareVersions(other) > 0) {
			return true;
		} else {
			return false;
		}
	}

	private int weight(Version2 v) {
		// For example 2.3.4 weighs 2*1000000 + 3*10000 + 4*100 = 2030400, and 1.10.0 (1100000)
		// ranks above 1.2.3 (1020300).
		return v.major * 1000000 + v.minor * 10000 + v.patch * 100;
	}

	public boolean isBelowPatch(int major, int minor, int patch) {
		if (isBelow(major, minor))
			return true;

		if (this.major == major && this.minor == minor && this.patch < patch)
			return true;

		return false;
	}

	public boolean isSameAs(Version2 other) {
		if (this.major == other.major && this.minor == other.minor && this.patch == other.patch)
			return true;

		return false;
	}

	/**
	 * True when this (the version that last ran) is older than the running one, so the running
	 * version starts for the first time.
	 */
	public boolean isFirstRunOf(Version2 running) {
		return isOlderThan(running);
	}

	public boolean isAtLeast(Version2 other) {
		if (isSameAs(other) || isNewerThan(other))
			return true;

		return false;
	}

	@Override
	public int compareTo(Object arg0) {
		// An argument that is not a Version2 causes a ClassCastException from the cast.
		return compareVersions((Version2) arg0);
	}
}
