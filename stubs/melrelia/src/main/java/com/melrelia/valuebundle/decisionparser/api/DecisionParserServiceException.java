// Stub: replaces the maker's library com.melrelia.valuebundle.decisionparser.api (written from the project's callers).
package com.melrelia.valuebundle.decisionparser.api;

/** An expression that cannot be evaluated to a boolean. */
public class DecisionParserServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public DecisionParserServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
