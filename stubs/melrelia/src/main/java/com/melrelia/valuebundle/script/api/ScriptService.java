// Stub: replaces the maker's library com.melrelia.valuebundle.script.api (written from the project's callers).
package com.melrelia.valuebundle.script.api;

/** Compiles scripts. */
public interface ScriptService {

	CausetreeScript getScript(ScriptType type, String name, String source) throws ScriptException;
}
