// Stub: replaces the maker's library com.melrelia.valuebundle.core (written from the project's callers).
package com.melrelia.valuebundle.core;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The ordered value definitions of one bundle (a message definition is one of these). */
public class ValueDefinitionBundle implements Serializable {
	private static final long serialVersionUID = 1L;
	private final VName name;
	private final Map<VName, ValueDefinition> definitions = new LinkedHashMap<>();
	private String description;
	private String version;
	private int priority;

	public ValueDefinitionBundle(VName name) {
		this.name = name;
	}

	public VName getName() {
		return name;
	}

	/** The definition, or null. */
	public ValueDefinition getValueDefinition(VName name) {
		return definitions.get(name);
	}

	public Collection<ValueDefinition> getValueDefinitions() {
		return definitions.values();
	}

	/** Adds or replaces the definition of the same name. */
	public void addValueDefinition(ValueDefinition definition) {
		definitions.put(definition.getName(), definition);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setVersionAsString(String version) {
		this.version = version;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	ValueDefinitionBundle copy() {
		ValueDefinitionBundle copy = new ValueDefinitionBundle(name);
		copy.definitions.putAll(definitions);
		copy.description = description;
		copy.version = version;
		copy.priority = priority;
		return copy;
	}
}
