/*
 * Builds a machine identifier from the OS manufacturer and the computer serial number as reported
 * by OSHI, joined with '#'. The joined string is hashed with MD5 and rendered as uppercase hex.
 * The id is computed on the first call and kept in a static field for later calls.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.common.core.exception.SystemException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

public class SystemFingerprint {
	private static String cachedId;

	public static String getMachineId() {
		if (cachedId == null) {
			SystemInfo si = new SystemInfo();
			OperatingSystem os = si.getOperatingSystem();
			HardwareAbstractionLayer hal = si.getHardware();

			String os1 = os.getManufacturer();
			String cs1 = hal.getComputerSystem().getSerialNumber();
			String md = os1 + "#" + cs1;

			try {
				cachedId = md5Hex(md);
			} catch (NoSuchAlgorithmException e) {
				// A missing MD5 provider is rethrown as an unchecked SystemException.
				throw new SystemException(e);
			}
		}
		return cachedId;
	}

	private static String md5Hex(String machineDetails) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// getBytes uses the platform default charset, so non-ASCII input may hash differently
		// under another charset.
		md.update(machineDetails.getBytes());
		byte[] digest = md.digest();
		return toHex(digest);
	}

	private static String toHex(byte[] bytes) {
		final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
		if (bytes == null) {
			return null;
		}
		StringBuilder hex = new StringBuilder(2 * bytes.length);
		for (byte b : bytes) {
			// Each byte becomes two hex digits, high nibble first, and the masks drop sign bits.
			// For example, byte -1 (0xFF) gives "FF", so a 16-byte digest becomes 32 characters.
			hex.append(HEX_CHARS[(b & 0xF0) >> 4]).append(HEX_CHARS[b & 0x0F]);
		}
		return hex.toString();
	}

}
