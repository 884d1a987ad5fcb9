/*
 * Encrypts and decrypts text strings with a DES key derived from a password string. Both public
 * methods rebuild the key on every call through generateKey: the key string is hashed with SHA-512
 * and truncated. encrypt returns the ciphertext as Base64 text, and decrypt reverses it, so they
 * pair only when given the same key string. A fresh Cipher is created per call, so no cipher state
 * is shared between callers.
 */
package de.garritix.elpaArchivTools.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringCryptoUtils {

	/**
	 * Sixteen digest bytes are kept, but DESKeySpec reads only the first 8, so bytes 9 to 16 never
	 * change the resulting key.
	 */
	private static final int KEY_LENGTH_BYTES = 16;
	private static final String HASH_METHOD = "SHA-512";
	/**
	 * "UTF8" is an accepted Java alias for the UTF-8 charset, so the same string always yields the
	 * same bytes for hashing and encryption.
	 */
	private static final String ENCODING = "UTF8";
	private static final String CIPHER_NAME = "DES";

	private static Logger log = LoggerFactory.getLogger(StringCryptoUtils.class);

	/**
	 * Turns the plain text into UTF-8 bytes and encrypts them with the provider's default DES
	 * transformation. The result is returned as Base64 so it can be stored as a string; pass that
	 * string unchanged to decrypt.
	 */
	public static String encrypt(String keyString, String plainText)
			throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, UnsupportedEncodingException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		byte[] cleartext = plainText.getBytes(ENCODING);

		Cipher cipher = Cipher.getInstance(CIPHER_NAME);
		cipher.init(Cipher.ENCRYPT_MODE, generateKey(keyString));

		return Base64.getEncoder().encodeToString(cipher.doFinal(cleartext));

	}

	/**
	 * Expects Base64 produced by encrypt with the same key string; a different key string usually
	 * fails padding checks with BadPaddingException rather than returning garbage.
	 */
	public static String decrypt(String keyString, String encryptedText) throws NoSuchAlgorithmException,
			InvalidKeyException, UnsupportedEncodingException, InvalidKeySpecException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {
		byte[] encrypedPwdBytes = Base64.getDecoder().decode(encryptedText);
		// cipher is not thread safe
		Cipher cipher = Cipher.getInstance(CIPHER_NAME);
		cipher.init(Cipher.DECRYPT_MODE, generateKey(keyString));

		return new String(cipher.doFinal(encrypedPwdBytes), ENCODING);

	}

	/**
	 * Derives the key deterministically: SHA-512 gives 64 bytes, Arrays.copyOf keeps the first 16,
	 * and DESKeySpec uses the first 8 of those.
	 */
	private static SecretKey generateKey(String keyString) throws NoSuchAlgorithmException, UnsupportedEncodingException,
			InvalidKeyException, InvalidKeySpecException {
		// using HASH_METHOD to hash the password
		MessageDigest sha = MessageDigest.getInstance(HASH_METHOD);
		byte[] keyBytes = sha.digest(keyString.getBytes(ENCODING));

		// take the KEY_LENGTH_BYTES first bytes as key material for the DES key
		keyBytes = Arrays.copyOf(keyBytes, KEY_LENGTH_BYTES);

		DESKeySpec keySpec = new DESKeySpec(keyBytes);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(CIPHER_NAME);
		SecretKey key = keyFactory.generateSecret(keySpec);
		return key;
	}

}
