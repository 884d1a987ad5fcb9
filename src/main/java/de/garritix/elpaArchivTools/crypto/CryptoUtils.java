package de.garritix.elpaArchivTools.crypto;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

	private static final int KEY_LENGTH_BYTES = 16;
	private static final String HASH_METHOD = "SHA-512";
	private static final String ENCODING = "UTF8";
	private static final String CIPHER_NAME = "AES";

	public static byte[] encrypt(String keyString, byte[] data) throws CryptoException {
		return doCrypto(Cipher.ENCRYPT_MODE, keyString, data);
	}

	public static byte[] decrypt(String keyString, byte[] data) throws CryptoException {
		return doCrypto(Cipher.DECRYPT_MODE, keyString, data);
	}

	private static byte[] doCrypto(int cipherMode, String keyString, byte[] data) throws CryptoException {
		try {
			// using HASH_METHOD to hash the password, the KEY_LENGTH_BYTES first bytes are the key
			MessageDigest sha = MessageDigest.getInstance(HASH_METHOD);
			byte[] keyBytes = Arrays.copyOf(sha.digest(keyString.getBytes(ENCODING)), KEY_LENGTH_BYTES);

			// cipher is not thread safe
			Cipher cipher = Cipher.getInstance(CIPHER_NAME);
			cipher.init(cipherMode, new SecretKeySpec(keyBytes, CIPHER_NAME));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new CryptoException("Fehler beim Ver- oder Entschlüsseln: " + e.getMessage(), e);
		}
	}

}
