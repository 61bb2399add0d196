/*
 * Checked exception holding a message and, through the second constructor, an optional underlying
 * cause.
 */
package com.melrelia.causetree.element.tree.api;

public class ElementTableException extends Exception {
	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = -3023591352863348554L;
 
	public ElementTableException(String message, Throwable cause) {
		super(message, cause);
	}

	public ElementTableException(String message) {
		super(message);
	}
}
