// Stub: replaces the maker's library com.melrelia.valuebundle.core (written from the project's callers).
package com.melrelia.valuebundle.core;

import java.io.Serializable;

/**
 * The values of one element: the preset (the element type's static collection) and the element's
 * collection, which starts as a copy of the preset and takes the per-element collections set from
 * value files and the values the element records. A value is read from the element's collection,
 * else from the preset (value or default). Callers get the element's collection itself.
 */
public class ConfigHandler {
	private final ValueBundleCollection preset;
	private final ValueDefinitionBundleMap messages;
	private ValueBundleCollection values;

	/** Either argument may be null. */
	public ConfigHandler(ValueBundleCollection preset, ValueDefinitionBundleMap messages) {
		this.preset = preset;
		this.messages = messages != null ? messages : new ValueDefinitionBundleMap();
		this.values = presetCopy();
	}

	private ValueBundleCollection presetCopy() {
		ValueBundleCollection copy = new ValueBundleCollection();
		if (preset != null)
			preset.getValueBundles().forEach(b -> copy.addValueBundle(b.copy()));
		return copy;
	}

	public synchronized Serializable getValue(VName bundle, VName value) {
		for (ValueBundleCollection c : new ValueBundleCollection[] { values, preset }) {
			ValueBundle b = c == null ? null : c.getValueBundle(bundle);
			Serializable v = b == null ? null : b.getValue(value);
			if (v != null)
				return v;
		}
		return null;
	}

	/**
	 * Records a value, converted to the type of its definition in the element's collection or the
	 * preset (else of its own class); a value that does not convert is kept as given.
	 *
	 * @throws IllegalArgumentException for an undefined value of a class without a value type
	 */
	public synchronized void addValue(VName bundle, VName value, Serializable v) {
		ValueDefinition d = null;
		for (ValueBundleCollection c : new ValueBundleCollection[] { values, preset }) {
			ValueDefinitionBundle b = c == null ? null : c.getValueDefinitionBundle(bundle);
			if (d == null && b != null)
				d = b.getValueDefinition(value);
		}
		try {
			values.add(bundle, value, d, v).put(value, v);
		} catch (ValueTypeException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	/** Same as {@link #addValue}. */
	public void setValue(VName bundle, VName value, Serializable v) {
		addValue(bundle, value, v);
	}

	public ValueDefinitionBundleMap getMessageDefinitionMap() {
		return messages;
	}

	public boolean hasMessageDefinition(VName name) {
		return messages.getValueDefinitionBundle(name) != null;
	}

	/** The element's collection itself: what a caller changes in it is what the element reads. */
	public synchronized ValueBundleCollection getValueBundleCollection() {
		return values;
	}

	/** Merges copies of the collection's bundles into the element's collection and returns it. */
	public synchronized ValueBundleCollection setValueBundleCollection(ValueBundleCollection collection) {
		collection.getValueBundles().forEach(b -> values.addValueBundle(b.copy()));
		return values;
	}

	/** Resets the element's collection to a copy of the preset and returns it. */
	public synchronized ValueBundleCollection deleteValueBundleCollection() {
		values = presetCopy();
		return values;
	}

	public ValueBundleCollection getStaticValueBundleCollection() {
		return preset;
	}

	/** Accepted and ignored: live values are never persisted, so there is nothing to leave out. */
	public void setValueDefinitionBundleTransient(VName bundle, boolean isTransient) {
	}

	/** Printable value text; arrays are listed. */
	public static String getValueAsString(ValueDefinition definition, Serializable value) {
		return ValueDefinition.toString(value);
	}

	/** The text as the definition's type (arrays comma-separated), or null if it does not convert. */
	public static Serializable getValue(ValueDefinition definition, String text) {
		return definition.parse(text);
	}
}
