// Stub: replaces the maker's library com.melrelia.common.system (written from the project's callers).
package com.melrelia.common.system.api;

public class SystemServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public SystemServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
