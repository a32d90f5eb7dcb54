/*
 * Builds an RSA key from decimal text and runs RSA with PKCS#1 padding over data of any length;
 * both public methods go through process, which sets up a new cipher per call and feeds the data
 * to it block by block.
 */
package com.raldefen.common.core.crypto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.raldefen.common.core.exception.SystemException;

/**
 * An RSA public key given as decimal modulus and exponent. encryptToHex encrypts text for the
 * holder of the private key; decryptFromHex opens data the private key holder encrypted (the
 * public-key side of RSA with PKCS#1 padding). Both exchange hex strings.
 *
 * A modulus or exponent that is no positive number does not fail construction; the key is then
 * unusable and both operations throw.
 */
public class RsaPublicKey {

	private static final Logger log = LoggerFactory.getLogger(RsaPublicKey.class);

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private final PublicKey key;
	private final int blockSize;

	public RsaPublicKey(String modulus, String exponent) {
		PublicKey k = null;
		int size = 0;
		try {
			BigInteger n = new BigInteger(modulus.trim());
			BigInteger e = new BigInteger(exponent.trim());
			if (n.signum() > 0 && e.signum() > 0) {
				k = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
				// The modulus length in bytes: a 2048-bit modulus gives 256, so encryption takes
				// 245-byte chunks (PKCS#1 padding needs 11 bytes) and decryption 256-byte blocks.
				size = (n.bitLength() + 7) / 8;
			}
		} catch (Exception ex) {
			log.warn("RSA public key is not usable: {}", ex.toString());
		}
		this.key = k;
		this.blockSize = size;
	}

	public String encryptToHex(String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		return Hex.encodeHexString(process(Cipher.ENCRYPT_MODE, data, blockSize - 11));
	}

	public String decryptFromHex(String hex) {
		try {
			byte[] data = Hex.decodeHex(hex.trim());
			return new String(process(Cipher.DECRYPT_MODE, data, blockSize), StandardCharsets.UTF_8);
		} catch (SystemException e) {
			throw e;
		} catch (Exception e) {
			throw new SystemException("Could not decrypt the data", e);
		}
	}

	/**
	 * Runs the cipher over the data in chunks of chunkSize bytes.
	 */
	private byte[] process(int mode, byte[] data, int chunkSize) {
		// Checked before the loop: an unusable key leaves blockSize 0, which would make the
		// encryption chunk size -11.
		if (key == null) {
			throw new SystemException("RSA public key is not usable");
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Each chunk gets its own doFinal: 600 bytes of text with a 256-byte key go as 245,
			// 245 and 110 bytes and come out as 768 bytes, or 1536 hex characters; empty input
			// gives empty output.
			for (int pos = 0; pos < data.length; pos += chunkSize) {
				out.write(cipher.doFinal(data, pos, Math.min(chunkSize, data.length - pos)));
			}
			return out.toByteArray();
		} catch (Exception e) {
			throw new SystemException("RSA " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " failed", e);
		}
	}
}
