/*
 * Checked exception that carries a message and an underlying cause; Archive declares it when
 * encrypting and decrypting document bytes.
 */
package de.garritix.elpaArchivTools.crypto;

public class CryptoException extends Exception {

	private static final long serialVersionUID = -3975459218055407057L;

	public CryptoException() {

	}

	public CryptoException(String message, Throwable th) {
		super(message, th);
	}

}
