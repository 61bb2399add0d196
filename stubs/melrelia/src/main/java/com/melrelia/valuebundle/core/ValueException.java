// Stub: replaces the maker's library com.melrelia.valuebundle.core (written from the project's callers).
package com.melrelia.valuebundle.core;

/** Unknown bundle or value name, or a value that does not fit its definition. */
public class ValueException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValueException(String message) {
		super(message);
	}
}
