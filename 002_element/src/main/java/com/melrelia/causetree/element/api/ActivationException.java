/*
 * Checked exception that Element.setActive throws when changing an element's active state fails,
 * with an optional cause.
 */
package com.melrelia.causetree.element.api;

public class ActivationException extends Exception {
	private static final long serialVersionUID = 6786054333421185570L;

	public ActivationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ActivationException(String message) {
		super(message);
	}

}
