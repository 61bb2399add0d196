// Stub: replaces the maker's library com.melrelia.valuebundle.formatter.api (written from the project's callers).
package com.melrelia.valuebundle.formatter.api;

/** Text that is not a valid value bundle collection. */
public class FormatterServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public FormatterServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
