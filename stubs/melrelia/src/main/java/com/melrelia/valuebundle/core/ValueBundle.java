// Stub: replaces the maker's library com.melrelia.valuebundle.core (written from the project's callers).
package com.melrelia.valuebundle.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The values of one bundle. It keeps a live reference to its definitions; an unset value reads as
 * its definition's default.
 */
public class ValueBundle implements Serializable {
	private static final long serialVersionUID = 1L;
	private final ValueDefinitionBundle definitions;
	private final Map<VName, Serializable> values = new HashMap<>();

	public ValueBundle(ValueDefinitionBundle definitions) {
		this.definitions = definitions;
	}

	/** Values are converted to their definition's type where they can be, else kept as given. */
	public ValueBundle(ValueDefinitionBundle definitions, Map<VName, Serializable> values) {
		this(definitions);
		values.forEach(this::put);
	}

	void put(VName name, Serializable value) {
		ValueDefinition d = definitions == null ? null : definitions.getValueDefinition(name);
		try {
			if (d != null)
				value = d.convert(value);
		} catch (ValueTypeException ex) {
			// kept as given
		}
		values.put(name, value);
	}

	public VName getName() {
		return definitions == null ? null : definitions.getName();
	}

	public ValueDefinitionBundle getValueDefinitionBundle() {
		return definitions;
	}

	/** The value, else the definition's default, else null. */
	public Serializable getValue(VName name) {
		Serializable v = values.get(name);
		ValueDefinition d = definitions == null ? null : definitions.getValueDefinition(name);
		return v != null || d == null ? v : d.getDefaultValue();
	}

	public Serializable getValue(ValueDefinition definition) {
		return getValue(definition.getName());
	}

	/** @throws ValueException for an unknown name or a value that does not fit the definition */
	public void setValue(VName name, Serializable value) throws ValueException {
		ValueDefinition d = definitions == null ? null : definitions.getValueDefinition(name);
		if (d == null)
			throw new ValueException("No value '" + name + "' in bundle '" + getName() + "'");
		try {
			values.put(name, d.convert(value));
		} catch (ValueTypeException ex) {
			throw new ValueException(ex.getMessage());
		}
	}

	/** Like {@link #put}: converted by this bundle's definition of that name where possible. */
	public void setValue(ValueDefinition definition, Serializable value) {
		put(definition.getName(), value);
	}

	/** True if a requested value has neither a value nor a default. */
	public boolean isRequestedValueMissing() {
		if (definitions != null)
			for (ValueDefinition d : definitions.getValueDefinitions())
				if (d.isRequested() && getValue(d) == null)
					return true;
		return false;
	}

	public Set<VName> getValueDefinitionNames() {
		Set<VName> names = new LinkedHashSet<>();
		if (definitions != null)
			for (ValueDefinition d : definitions.getValueDefinitions())
				names.add(d.getName());
		return names;
	}

	/** A copy with its own definition bundle and value map. */
	public ValueBundle copy() {
		ValueBundle copy = new ValueBundle(definitions == null ? null : definitions.copy());
		values.forEach((k, v) -> copy.values.put(k, v instanceof Object[] ? ((Object[]) v).clone() : v));
		return copy;
	}

	/** Adds the other bundle's missing definitions and its set values. */
	void merge(ValueBundle other) {
		if (other.definitions != null)
			for (ValueDefinition d : other.definitions.getValueDefinitions())
				if (definitions.getValueDefinition(d.getName()) == null)
					definitions.addValueDefinition(d);
		other.values.forEach((k, v) -> {
			if (v != null)
				put(k, v);
		});
	}

	@Override
	public String toString() {
		return getName() + "=" + values;
	}
}
