// Stub: replaces the maker's library com.melrelia.common.utils (written from the project's callers).
package com.melrelia.common.utils;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
