// Stub: replaces the maker's library com.melrelia.valuebundle.core (written from the project's callers).
package com.melrelia.valuebundle.core;

import java.io.Serializable;

/**
 * The values of one element in three layers: preset (the element type's static collection),
 * config (per-element collections set from value files) and live (values the element records).
 * A value is read from live, else config, else preset (value or default).
 */
public class ConfigHandler {
	private final ValueBundleCollection preset;
	private final ValueDefinitionBundleMap messages;
	private ValueBundleCollection config = new ValueBundleCollection();
	private ValueBundleCollection live = new ValueBundleCollection();

	/** Either argument may be null. */
	public ConfigHandler(ValueBundleCollection preset, ValueDefinitionBundleMap messages) {
		this.preset = preset;
		this.messages = messages != null ? messages : new ValueDefinitionBundleMap();
	}

	public synchronized Serializable getValue(VName bundle, VName value) {
		for (ValueBundleCollection c : new ValueBundleCollection[] { live, config, preset }) {
			ValueBundle b = c == null ? null : c.getValueBundle(bundle);
			Serializable v = b == null ? null : b.getValue(value);
			if (v != null)
				return v;
		}
		return null;
	}

	/**
	 * Records a live value, converted to the type of its config or preset definition (else of its
	 * own class); a value that does not convert is kept as given.
	 *
	 * @throws IllegalArgumentException for an undefined value of a class without a value type
	 */
	public synchronized void addValue(VName bundle, VName value, Serializable v) {
		ValueDefinition d = null;
		for (ValueBundleCollection c : new ValueBundleCollection[] { config, preset }) {
			ValueDefinitionBundle b = c == null ? null : c.getValueDefinitionBundle(bundle);
			if (d == null && b != null)
				d = b.getValueDefinition(value);
		}
		try {
			live.add(bundle, value, d, v).put(value, v);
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

	/** A new collection of the preset, config and live layers merged (definitions and values). */
	public synchronized ValueBundleCollection getValueBundleCollection() {
		ValueBundleCollection all = new ValueBundleCollection();
		for (ValueBundleCollection c : new ValueBundleCollection[] { preset, config, live })
			if (c != null)
				c.getValueBundles().forEach(b -> all.addValueBundle(b.copy()));
		return all;
	}

	/** Merges the collection into the config layer; returns the merged view. */
	public synchronized ValueBundleCollection setValueBundleCollection(ValueBundleCollection values) {
		config.setValueBundleCollection(values);
		return getValueBundleCollection();
	}

	/** Clears the config and live layers; returns the merged view (the preset). */
	public synchronized ValueBundleCollection deleteValueBundleCollection() {
		config = new ValueBundleCollection();
		live = new ValueBundleCollection();
		return getValueBundleCollection();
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
