// Stub: replaces the maker's library com.melrelia.valuebundle.aliashandler.api (written from the project's callers).
package com.melrelia.valuebundle.aliashandler.api;

/** A value file that cannot be read or written (unchecked: some callers have no handler). */
public class AliasHandlerException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AliasHandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
