// Stub: replaces the maker's library com.melrelia.valuebundle.script.api (written from the project's callers).
package com.melrelia.valuebundle.script.api;

import com.melrelia.valuebundle.core.ValueBundleCollection;
import java.util.Map;
import java.util.Properties;

/** A compiled script. */
public interface CausetreeScript {

	boolean isCompiled();

	/**
	 * Runs the script; each map entry is a script variable of that name (e.g. "token", "config"),
	 * the properties are the variable "properties".
	 *
	 * @return the value of the script's last statement
	 */
	Object run(Map<String, ValueBundleCollection> values, Properties properties) throws ScriptException;
}
