// Stub: replaces the maker's library com.melrelia.xmlfastreader (written from the project's callers).
package com.melrelia.xmlfastreader.api;

public class XMLFastReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLFastReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
