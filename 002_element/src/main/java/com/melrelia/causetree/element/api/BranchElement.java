package com.melrelia.causetree.element.api;

/**
 * BranchElement interface is for Element, that contains branches into the CauseTree.
 */
public interface BranchElement extends Element {
	/**
	 * Elements carrying a branch report its activation and their linked parent.
	 */
	boolean isBranchActivated();

	Element getLinkedParent();
}
