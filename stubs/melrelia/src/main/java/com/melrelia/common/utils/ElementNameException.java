// Stub: replaces the maker's library com.melrelia.common.utils (written from the project's callers).
package com.melrelia.common.utils;

public class ElementNameException extends Exception {

	private static final long serialVersionUID = 1L;

	public ElementNameException(String message) {
		super(message);
	}
}
