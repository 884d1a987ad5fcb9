/*
 * Persistent ORMLite entity for an employee row that belongs to one account and owns a lazily
 * loaded collection of folders. Its identity for equals and hashCode is the pair of account and
 * persNr, matching how Archive.addEmployee looks employees up. getRootFolder filters the folder
 * collection down to folders with no parent.
 */
package de.garritix.elpaArchivTools.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = "employees")
public class Employee implements TreeDisplayable {

	@DatabaseField(generatedId = true)
	private Long id;

	@DatabaseField
	private String name;

	@DatabaseField(index = true)
	private String persNr;

	/**
	 * Required: the row cannot be stored without an account, and foreignAutoRefresh loads the full
	 * Account when the employee is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false)
	private Account account;

	/**
	 * Lazy collection, so iterating it queries the database through the DAO.
	 */
	@ForeignCollectionField(eager = false)
	private Collection<Folder> folder = new ArrayList<>();

	public Employee() {
	}

	public Employee(String name, String persNr) {
		this.name = name;
		this.persNr = persNr;
	}

	/**
	 * Compares only account and persNr; id and name are ignored, so a renamed employee still
	 * equals its stored version.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Employee other = (Employee) obj;
		if (account == null) {
			if (other.account != null)
				return false;
		} else if (!account.equals(other.account))
			return false;
		if (persNr == null) {
			if (other.persNr != null)
				return false;
		} else if (!persNr.equals(other.persNr))
			return false;
		return true;
	}

	public Account getAccount() {
		return account;
	}

	public Collection<Folder> getFolder() {
		return folder;
	}

	/**
	 * Walks every folder of the employee and returns a new list of those whose parent is null.
	 */
	public Collection<Folder> getRootFolder() {
		Collection<Folder> rootFolder = new ArrayList<>();
		for (Folder folder : getFolder()) {
			if (folder.getParent() == null) {
				rootFolder.add(folder);
			}
		}
		return rootFolder;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPersNr() {
		return persNr;
	}

	/**
	 * Uses the same two fields as equals, so equal employees hash alike in sets and maps.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((account == null) ? 0 : account.hashCode());
		result = prime * result + ((persNr == null) ? 0 : persNr.hashCode());
		return result;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setFolder(Collection<Folder> folder) {
		this.folder = folder;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPersNr(String persNr) {
		this.persNr = persNr;
	}

	@Override
	public String toString() {
		return name + " (" + persNr + ")";
	}

}
