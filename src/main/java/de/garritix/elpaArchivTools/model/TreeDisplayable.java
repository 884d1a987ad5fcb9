package de.garritix.elpaArchivTools.model;

/**
 * interface to define objects to be displayed in the tree view (accounts,
 * employee, folder, document)
 **/
public interface TreeDisplayable {

}
