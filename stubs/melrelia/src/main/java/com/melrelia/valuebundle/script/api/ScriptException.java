// Stub: replaces the maker's library com.melrelia.valuebundle.script.api (written from the project's callers).
package com.melrelia.valuebundle.script.api;

/** A script that cannot be compiled or run. */
public class ScriptException extends Exception {
	private static final long serialVersionUID = 1L;

	public ScriptException(String message) {
		super(message);
	}

	public ScriptException(String message, Throwable cause) {
		super(message, cause);
	}
}
