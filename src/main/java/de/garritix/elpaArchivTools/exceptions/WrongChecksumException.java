/*
 * Signals that a stored document file failed its checksum test, and keeps the affected file so the
 * message can name it.
 */
package de.garritix.elpaArchivTools.exceptions;

import java.io.File;

public class WrongChecksumException extends Exception {

	private static final long serialVersionUID = -5640411291303124211L;
	private File file;

	public WrongChecksumException(File file) {
		this.file = file;
	}

	@Override
	public String getMessage() {
		// The message is built on each call from the file's absolute path rather than stored at
		// construction.
		return "Die Dokument ist beschädigt: " + file.getAbsolutePath();
	}
}
