/*
 * ORMLite row holding one key string of an account together with the date from which it applies.
 * The account is a required foreign column. Equality and hash code use the account and the key
 * string but not the id or the date, so the same string under two dates counts as equal.
 * Account.getNewestFileEncryptionKey compares the dates.
 */
package de.garritix.elpaArchivTools.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "fileEncryptionKeys")
public class FileEncryptionKey {

	@DatabaseField(generatedId = true)
	private Long id;

	@DatabaseField
	private String key;

	@DatabaseField
	private Date date;

	/**
	 * Not auto-refreshed, so after a load this may hold only the id; equals still works because
	 * Account.equals compares only zugangsnr.
	 */
	@DatabaseField(foreign = true, canBeNull = false)
	private Account account;

	public FileEncryptionKey() {
	}

	/**
	 * id stays null until ORMLite generates it when the row is created.
	 */
	public FileEncryptionKey(String key, Date date, Account account) {
		this.key = key;
		this.date = date;
		this.account = account;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FileEncryptionKey other = (FileEncryptionKey) obj;
		if (account == null) {
			if (other.account != null)
				return false;
		} else if (!account.equals(other.account))
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}

	public Date getDate() {
		return date;
	}

	public String getKey() {
		return key;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((account == null) ? 0 : account.hashCode());
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

}
