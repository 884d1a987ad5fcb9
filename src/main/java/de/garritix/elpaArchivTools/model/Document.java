/*
 * ORMLite row for one stored document, holding its display name, owning folder, path of the
 * encrypted file, checksum, extension and the key that encrypted it. Folder and key are required
 * foreign columns. The key is auto-refreshed on load, so its key string is usable right after a
 * query. toString returns the display name for tree labels.
 */
package de.garritix.elpaArchivTools.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "documents")
public class Document implements TreeDisplayable {

	@DatabaseField(generatedId = true)
	private Long id;

	@DatabaseField
	private String name;

	@DatabaseField(foreign = true, canBeNull = false)
	private Folder folder;

	/**
	 * ArchiveTest shows that this path lies under the archive's "files" directory and starts with
	 * zugangsnr/personalnr, for example "Z1/P1".
	 */
	@DatabaseField
	private String realFileName;

	/**
	 * ArchiveTest shows that reading a file whose bytes no longer match ends in
	 * WrongChecksumException.
	 */
	@DatabaseField
	private long checksum;

	@DatabaseField
	private String extension;

	/**
	 * Auto-refresh fills the whole key row, not only its id, whenever a document is loaded.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false)
	private FileEncryptionKey fileEncryptionKey;

	public Document() {
	}

	public long getChecksum() {
		return checksum;
	}

	public FileEncryptionKey getFileEncryptionKey() {
		return fileEncryptionKey;
	}

	public String getRealFileName() {
		return realFileName;
	}

	public void setChecksum(long checksum) {
		this.checksum = checksum;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setFileEncryptionKey(FileEncryptionKey fileEncryptionKey) {
		this.fileEncryptionKey = fileEncryptionKey;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRealFileName(String realFileName) {
		this.realFileName = realFileName;
	}

	@Override
	public String toString() {
		return name;
	}

}
