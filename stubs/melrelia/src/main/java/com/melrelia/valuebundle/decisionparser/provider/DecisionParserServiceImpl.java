// Stub: replaces the maker's library com.melrelia.valuebundle.decisionparser (written from the project's callers).
package com.melrelia.valuebundle.decisionparser.provider;

import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.decisionparser.api.DecisionParserService;
import com.melrelia.valuebundle.decisionparser.api.DecisionParserServiceException;
import com.melrelia.valuebundle.script.provider.ScriptServiceImpl;
import javax.script.Bindings;
import javax.script.ScriptEngine;
import org.osgi.service.component.annotations.Component;

/** Evaluates the expression with the embedded JavaScript engine. */
@Component(immediate = true)
public class DecisionParserServiceImpl implements DecisionParserService {
	private final ScriptEngine engine = ScriptServiceImpl.engine();

	@Override
	public synchronized boolean evaluate(ValueBundleCollection values, String expression)
			throws DecisionParserServiceException {
		Bindings b = engine.createBindings();
		b.put("values", values);
		Object r;
		try {
			r = engine.eval("function v(b, n) { return values.getValue(b, n); }\n(" + expression + "\n)", b);
		} catch (Exception ex) {
			throw new DecisionParserServiceException(expression + ": " + ex.getMessage(), ex);
		}
		if (r instanceof Boolean)
			return (Boolean) r;
		throw new DecisionParserServiceException(expression + ": not a boolean but " + r, null);
	}
}
