/*
 * Checks that StringCryptoUtils output differs from its plaintext, that it decrypts back with the
 * same key, and that decrypting with another key fails.
 */
package de.garritix.elpaArchivTools.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class StringCryptoUtilsTest {

	@Test
	public void decryptNeedsTheSameKey() throws Exception {
		String encrypted = StringCryptoUtils.encrypt("schluessel", "Passwort für Z1");
		assertNotEquals("Passwort für Z1", encrypted);
		assertEquals("Passwort für Z1", StringCryptoUtils.decrypt("schluessel", encrypted));
		// Any exception type passes here, so the test does not pin which error a wrong key raises.
		assertThrows(Exception.class, () -> StringCryptoUtils.decrypt("anderer", encrypted));
	}

}
