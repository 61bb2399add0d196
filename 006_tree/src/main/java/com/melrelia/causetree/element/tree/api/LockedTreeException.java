/*
 * Checked exception holding only a message; unlike the element table exception, it takes no cause.
 */
package com.melrelia.causetree.element.tree.api;

public class LockedTreeException extends Exception {

	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = 1889676039274021585L;

	public LockedTreeException(String message) {
		super(message);
	}

}
