/*
 * Checked exception for message factory failures, holding a text message and optionally the
 * underlying cause.
 */
package com.melrelia.causetree.message.factory.api;

public class MessageFactoryException extends Exception {

	private static final long serialVersionUID = -304356214471123295L;

	public MessageFactoryException(String message) {
		super(message);
	}

	public MessageFactoryException(String message, Throwable cause) {
		super(message, cause);
	}

}
