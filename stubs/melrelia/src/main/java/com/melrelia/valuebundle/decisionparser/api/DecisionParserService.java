// Stub: replaces the maker's library com.melrelia.valuebundle.decisionparser.api (written from the project's callers).
package com.melrelia.valuebundle.decisionparser.api;

import com.melrelia.valuebundle.core.ValueBundleCollection;

/** Evaluates boolean expressions over a value bundle collection. */
public interface DecisionParserService {

	/**
	 * @param expression a JavaScript boolean expression; {@code v("bundle", "value")} is a value
	 *        of the collection and {@code values} the collection, e.g.
	 *        {@code v("speed", "max") > 10 && v("state", "on")}
	 */
	boolean evaluate(ValueBundleCollection values, String expression) throws DecisionParserServiceException;
}
