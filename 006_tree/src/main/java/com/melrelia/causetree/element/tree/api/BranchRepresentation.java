package com.melrelia.causetree.element.tree.api;

/**
 * Purpose of this interface is to provide the tree list interface between
 * TreeElement interface and Tree interface. It encapsulates the start and end
 * values of a branch, which represents a sub tree aka branch of the Tree.
 * Furthermore the length of the branch. A unary branch also contains one element
 * only, whereas a composite branch can contain more elements dependent on it's length.
 * 
 */

public interface BranchRepresentation {

	/**
	 * Get the start value of the branch.
	 * @return The start value.
	 */
	public int getStart();

	/**
	 * Set the range of the branch by the start and end values.
	 * @param start The start value to be set.
	 * @param end The end value to be set.
	 */
	public void setRange(int start, int end);
	
	/**
	 * Get the end value of the branch.
	 * @return The end value.
	 */
	public int getEnd();
	
	/**
	 * Get the length of the branch aka. the number of it's elements.
	 * @return The length of the branch.
	 */
	public int getRange();
}
