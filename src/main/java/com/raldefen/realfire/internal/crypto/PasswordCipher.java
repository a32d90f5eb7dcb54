/*
 * Derives a 128-bit AES key from a pass phrase and salt with PBKDF2 (HMAC-SHA1, 1024 iterations)
 * and keeps one cipher initialised for each direction. Strings pass through UTF-8 and hex, and
 * every failure is rethrown as SystemException.
 */
package com.raldefen.realfire.internal.crypto;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCipher {

	private Cipher encryptor;
	private Cipher decryptor;

	public PasswordCipher(String passPhrase, String passSalt) {
		try {
			// PBKDF2 takes the salt string's own bytes in the platform default charset, so the
			// same salt text must be supplied to reproduce the key.
			SecretKey secretKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(passPhrase.toCharArray(), passSalt.getBytes(),
							1024, // no of iterations
							128)); // key size

			// convert bytes into SecretKeySpec
			SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");

			// The bare "AES" transformation leaves mode and padding to the provider's default, so
			// both directions share the same settings.
			encryptor = Cipher.getInstance("AES");
			decryptor = Cipher.getInstance("AES");

			encryptor.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			decryptor.init(Cipher.DECRYPT_MODE, secretKeySpec);
		} catch (Exception e) {
			throw new SystemException(e);
		}
	}

	public String encryptToHex(String inputString) {
		try {
			return Dtils.bytesToHex(encryptor.doFinal(inputString.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);
		}
	}

	public byte[] encrypt(byte[] inputBytes) {
		try {
			return encryptor.doFinal(inputBytes);
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);
		}
	}

	public String decryptFromHex(String encryptedString) {
		try {
			return new String(decryptor.doFinal(Dtils.hexToBytes(encryptedString)), "UTF-8");
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);
		}
	}

	public byte[] decrypt(byte[] inputBytes) {
		try {
			return decryptor.doFinal(inputBytes);
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);
		}
	}

}
