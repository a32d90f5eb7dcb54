/*
 * Shares one RSA public key through a singleton and offers hex-string encryption and decryption
 * with it.
 */
package com.raldefen.realfire.internal.restclient;

import com.raldefen.common.core.crypto.RsaPublicKey;

import java.nio.charset.StandardCharsets;

public class CryptoHelper {
	/**
	 * Built when the class is loaded. The private constructor makes this the only instance.
	 */
	public static final CryptoHelper INSTANCE = new CryptoHelper();

	
	/**
	 * Field initializers run in declaration order, so modulus and exponent are set before rsa is
	 * built. Moving rsa above them would pass nulls.
	 */
	private final String modulus = new String("RSA_MODULUS_PLACEHOLDER".getBytes(StandardCharsets.UTF_8),
			StandardCharsets.UTF_8);
	private final String exponent = new String(new byte[] { 54, 53, 53, 51, 55 }, StandardCharsets.UTF_8);
	private RsaPublicKey rsa = new RsaPublicKey(modulus, exponent);
	
	private CryptoHelper() {
	}

	/**
	 * Hex in, plain string out, both through the single key.
	 */
	public String decrypt(String s) {
		return rsa.decryptFromHex(s);
	}
	
	public String encrypt(String s) {
		return rsa.encryptToHex(s);
	}
}
