/*
 * ORMLite row for a folder of one employee. A null parent marks a top-level folder, and otherwise
 * the parent points to another folder, forming a tree per employee. Parent and employee are
 * auto-refreshed on load, while documents load lazily. toString gives the name for tree labels.
 */
package de.garritix.elpaArchivTools.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = "folders")
public class Folder implements TreeDisplayable {

	/**
	 * Null until inserted; ArchiveTest compares ids to tell a reused folder from a new one.
	 */
	@DatabaseField(generatedId = true)
	private Long id;

	@DatabaseField
	private String name;

	/**
	 * Nullable because top-level folders have no parent.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Folder parent;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false)
	private Employee employee;

	@ForeignCollectionField(eager = false)
	private Collection<Document> documents = new ArrayList<>();

	public Folder() {
	}

	public Collection<Document> getDocuments() {
		return documents;
	}

	public Employee getEmployee() {
		return employee;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Folder getParent() {
		return parent;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParent(Folder parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		return name;
	}

}
