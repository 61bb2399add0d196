/*
 * Checked exception thrown by both buildElement overloads of the element service, with a message
 * and optional cause.
 */
package com.melrelia.causetree.element.api;

public class ElementServiceException extends Exception {
	private static final long serialVersionUID = -1920785666472158444L;

	public ElementServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ElementServiceException(String message) {
		super(message);
	}
}
