package de.garritix.elpaArchivTools.model;

/**
 * representing the root node of the tree view in the archive view
 **/
public class TreeRootNode implements TreeDisplayable {

	/**
	 * Fixed label for the top node of the tree.
	 */
	@Override
	public String toString() {
		return "Mitarbeiter";
	}

}
