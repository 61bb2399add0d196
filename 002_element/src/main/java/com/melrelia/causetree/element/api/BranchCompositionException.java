package com.melrelia.causetree.element.api;

/**
 * Exception if there is a problem to connect the root elements of a branch to the tree.
 */
public class BranchCompositionException extends Exception {
	private static final long serialVersionUID = -1455043684872413406L;

	public BranchCompositionException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause when a branch cannot be attached.
	 */
	public BranchCompositionException(String message, Throwable cause) {
		super(message, cause);
	}
}
