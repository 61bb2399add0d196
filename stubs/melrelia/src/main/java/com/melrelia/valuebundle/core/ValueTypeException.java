// Stub: replaces the maker's library com.melrelia.valuebundle.core (written from the project's callers).
package com.melrelia.valuebundle.core;

/** A Java value that has no value type. */
public class ValueTypeException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValueTypeException(String message) {
		super(message);
	}
}
