/*
 * ORMLite-mapped account whose primary key is the caller-supplied zugangsnr. It owns lazily loaded
 * collections of file encryption keys and employees. Equality and hash code use only zugangsnr, so
 * two instances with the same number but different names are equal. getNewestFileEncryptionKey
 * scans the keys for the latest date, and toString builds the tree label.
 */
package de.garritix.elpaArchivTools.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = "accounts")
public class Account implements TreeDisplayable {

	/**
	 * id = true makes zugangsnr the primary key, so it must be set before the row is stored and is
	 * never generated.
	 */
	@DatabaseField(id = true)
	private String zugangsnr;

	@DatabaseField
	private String name;

	/**
	 * For an instance created with new and never loaded through ORMLite, this stays an empty list.
	 */
	@ForeignCollectionField(eager = false)
	private Collection<FileEncryptionKey> fileEncryptionKeys = new ArrayList<>();

	@ForeignCollectionField(eager = false)
	private Collection<Employee> employees = new ArrayList<>();

	public Account() {
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Account other = (Account) obj;
		if (zugangsnr == null) {
			if (other.zugangsnr != null)
				return false;
		} else if (!zugangsnr.equals(other.zugangsnr))
			return false;
		return true;
	}

	public Collection<Employee> getEmployees() {
		return employees;
	}

	public Collection<FileEncryptionKey> getFileEncryptionKeys() {
		return fileEncryptionKeys;
	}

	public String getName() {
		return name;
	}

	/**
	 * Example: keys dated 1000, 3000 and 2000 return the 3000 key. Because the comparison is a
	 * strict after, the first key met wins a tie. With no keys the result is null.
	 */
	public FileEncryptionKey getNewestFileEncryptionKey() {
		FileEncryptionKey newestFileEncryptionKey = null;
		for (FileEncryptionKey fileEncryptionKey : getFileEncryptionKeys()) {
			if (newestFileEncryptionKey == null || fileEncryptionKey.getDate().after(newestFileEncryptionKey.getDate())) {
				newestFileEncryptionKey = fileEncryptionKey;
			}
		}
		return newestFileEncryptionKey;
	}

	public String getZugangsnr() {
		return zugangsnr;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((zugangsnr == null) ? 0 : zugangsnr.hashCode());
		return result;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setZugangsnr(String zugangsnr) {
		this.zugangsnr = zugangsnr;
	}

	@Override
	public String toString() {
		// Gives labels such as "Firma (Z1)".
		return name + " (" + zugangsnr + ")";
	}

}
