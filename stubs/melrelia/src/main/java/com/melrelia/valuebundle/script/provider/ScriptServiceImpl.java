// Stub: replaces the maker's library com.melrelia.valuebundle.script (written from the project's callers).
package com.melrelia.valuebundle.script.provider;

import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.script.api.CausetreeScript;
import com.melrelia.valuebundle.script.api.ScriptException;
import com.melrelia.valuebundle.script.api.ScriptService;
import com.melrelia.valuebundle.script.api.ScriptType;
import java.util.Map;
import java.util.Properties;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.osgi.service.component.annotations.Component;

/** JavaScript by the embedded Nashorn engine (made directly: javax.script discovery fails in OSGi). */
@Component(immediate = true)
public class ScriptServiceImpl implements ScriptService {

	/** A new engine; the factory is given this bundle's class loader for Java types in scripts. */
	public static ScriptEngine engine() {
		return new NashornScriptEngineFactory().getScriptEngine(ScriptServiceImpl.class.getClassLoader());
	}

	@Override
	public CausetreeScript getScript(ScriptType type, String name, String source) throws ScriptException {
		ScriptEngine engine = engine();
		engine.put(ScriptEngine.FILENAME, name);
		try {
			CompiledScript script = ((Compilable) engine).compile(source);
			return new CausetreeScript() {
				@Override
				public boolean isCompiled() {
					return true;
				}

				@Override
				public synchronized Object run(Map<String, ValueBundleCollection> values, Properties properties) throws ScriptException {
					Bindings b = engine.createBindings();
					b.putAll(values);
					b.put("properties", properties);
					try {
						return script.eval(b);
					} catch (javax.script.ScriptException ex) {
						throw new ScriptException(name + ": " + ex.getMessage(), ex);
					}
				}
			};
		} catch (javax.script.ScriptException ex) {
			throw new ScriptException(name + ": " + ex.getMessage(), ex);
		}
	}
}
