// Stub: replaces the maker's library com.melrelia.common.utils (written from the project's callers).
package com.melrelia.common.utils;

public class HTTPUtilsException extends Exception {

	private static final long serialVersionUID = 1L;

	public HTTPUtilsException(String message, Throwable cause) {
		super(message, cause);
	}
}
