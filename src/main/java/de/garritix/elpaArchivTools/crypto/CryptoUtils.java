/*
 * Encrypts and decrypts byte arrays with a key string. Each call derives a 128-bit AES key using
 * PBKDF2-HMAC-SHA256 over 600000 iterations with a 16-byte salt, then runs AES-GCM with a 128-bit
 * tag. Encrypted output is laid out as salt, then 12-byte IV, then ciphertext with tag, and
 * decryption splits that same layout. JCA errors are wrapped in CryptoException.
 */
package de.garritix.elpaArchivTools.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

public class CryptoUtils {

	private static final int KEY_LENGTH_BYTES = 16;
	private static final int SALT_LENGTH_BYTES = 16;
	private static final int IV_LENGTH_BYTES = 12;
	/**
	 * The iteration count, key length and salt and IV lengths are not stored with the data, so
	 * changing any of them makes existing ciphertext undecryptable.
	 */
	private static final int HASH_ITERATIONS = 600000;
	private static final String HASH_METHOD = "PBKDF2WithHmacSHA256";
	private static final String CIPHER_NAME = "AES/GCM/NoPadding";

	private static final SecureRandom RANDOM = new SecureRandom();

	public static byte[] encrypt(String keyString, byte[] data) throws CryptoException {
		return doCrypto(Cipher.ENCRYPT_MODE, keyString, data);
	}

	public static byte[] decrypt(String keyString, byte[] data) throws CryptoException {
		return doCrypto(Cipher.DECRYPT_MODE, keyString, data);
	}

	/**
	 * Key derivation runs on every call, so each encrypt or decrypt pays for 600000 HMAC rounds.
	 */
	private static byte[] doCrypto(int cipherMode, String keyString, byte[] data) throws CryptoException {
		try {
			// each encryption gets a new random salt and IV, stored in front of the encrypted data
			byte[] salt = new byte[SALT_LENGTH_BYTES];
			byte[] iv = new byte[IV_LENGTH_BYTES];
			if (cipherMode == Cipher.ENCRYPT_MODE) {
				RANDOM.nextBytes(salt);
				RANDOM.nextBytes(iv);
			} else {
				// Example: a 100-byte input gives salt bytes 0–15, IV bytes 16–27 and 72 bytes of
				// ciphertext, whose last 16 are the tag, leaving 56 bytes of plaintext.
				salt = Arrays.copyOfRange(data, 0, SALT_LENGTH_BYTES);
				iv = Arrays.copyOfRange(data, SALT_LENGTH_BYTES, SALT_LENGTH_BYTES + IV_LENGTH_BYTES);
				data = Arrays.copyOfRange(data, SALT_LENGTH_BYTES + IV_LENGTH_BYTES, data.length);
			}

			// using HASH_METHOD with the salt to derive the key from the key string
			byte[] keyBytes = SecretKeyFactory.getInstance(HASH_METHOD)
					.generateSecret(new PBEKeySpec(keyString.toCharArray(), salt, HASH_ITERATIONS, KEY_LENGTH_BYTES * 8))
					.getEncoded();

			// cipher is not thread safe
			Cipher cipher = Cipher.getInstance(CIPHER_NAME);
			// With GCM, a wrong key or altered bytes make doFinal throw AEADBadTagException, which
			// is a GeneralSecurityException and becomes a CryptoException.
			cipher.init(cipherMode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
			byte[] result = cipher.doFinal(data);
			// Encrypted length is 16 + 12 + input + 16, so 10 input bytes give 54 bytes of output.
			return (cipherMode == Cipher.ENCRYPT_MODE) ? ArrayUtils.addAll(ArrayUtils.addAll(salt, iv), result) : result;
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Fehler beim Ver- oder Entschlüsseln: " + e.getMessage(), e);
		}
	}

}
