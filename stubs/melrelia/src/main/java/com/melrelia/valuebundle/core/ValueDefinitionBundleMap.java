// Stub: replaces the maker's library com.melrelia.valuebundle.core (written from the project's callers).
package com.melrelia.valuebundle.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Value definition bundles by name: the message definitions of an element type. */
public class ValueDefinitionBundleMap {
	private final Map<VName, ValueDefinitionBundle> map = new ConcurrentHashMap<>();

	public void addValueDefinitionBundle(ValueDefinitionBundle bundle) {
		map.put(bundle.getName(), bundle);
	}

	/** The bundle, or null. */
	public ValueDefinitionBundle getValueDefinitionBundle(VName name) {
		return map.get(name);
	}
}
