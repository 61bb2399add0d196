// Stub: replaces the maker's library com.melrelia.valuebundle.core (written from the project's callers).
package com.melrelia.valuebundle.core;

import com.melrelia.common.utils.SourceType;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Value bundles by name, in insertion order, each with its definitions; plus a source tag. */
public class ValueBundleCollection implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<VName, ValueBundle> bundles = new LinkedHashMap<>();
	private SourceType source;

	public ValueBundle getValueBundle(VName name) {
		return bundles.get(name);
	}

	public Collection<ValueBundle> getValueBundles() {
		return bundles.values();
	}

	public Collection<VName> getValueBundleNames() {
		return bundles.keySet();
	}

	/** Adds the bundle; if one of that name exists, merges into it and returns false. */
	public boolean addValueBundle(ValueBundle bundle) {
		ValueBundle old = bundles.putIfAbsent(bundle.getName(), bundle);
		if (old != null)
			old.merge(bundle);
		return old == null;
	}

	/** Puts or replaces the bundle of that name. */
	public void setValueBundle(ValueBundle bundle) {
		bundles.put(bundle.getName(), bundle);
	}

	public ValueBundle removeValueBundle(VName name) {
		return bundles.remove(name);
	}

	public ValueDefinitionBundle getValueDefinitionBundle(VName name) {
		ValueBundle b = bundles.get(name);
		return b == null ? null : b.getValueDefinitionBundle();
	}

	public Collection<ValueDefinitionBundle> getValueDefinitionBundles() {
		List<ValueDefinitionBundle> list = new ArrayList<>();
		bundles.values().forEach(b -> list.add(b.getValueDefinitionBundle()));
		return list;
	}

	public Serializable getValue(String bundle, String value) throws ValueException {
		return getValue(new VName(bundle), new VName(value));
	}

	/** @throws ValueException if the bundle or the value is not defined; null if unset */
	public Serializable getValue(VName bundle, VName value) throws ValueException {
		ValueBundle b = bundles.get(bundle);
		if (b == null || b.getValueDefinitionBundle().getValueDefinition(value) == null)
			throw new ValueException("No value '" + bundle + ":" + value + "'");
		return b.getValue(value);
	}

	public void addValue(String bundle, String value, Serializable v) throws ValueException, ValueTypeException {
		addValue(new VName(bundle), new VName(value), v);
	}

	/** Sets a value; a missing bundle or definition is added, its type taken from the value's class. */
	public void addValue(VName bundle, VName value, Serializable v) throws ValueException, ValueTypeException {
		add(bundle, value, null, v).setValue(value, v);
	}

	/** The bundle, made to hold a definition of the value: the given one or one fitting the value. */
	ValueBundle add(VName bundle, VName value, ValueDefinition definition, Object v) throws ValueTypeException {
		ValueBundle b = bundles.computeIfAbsent(bundle, n -> new ValueBundle(new ValueDefinitionBundle(n)));
		ValueDefinitionBundle d = b.getValueDefinitionBundle();
		if (d.getValueDefinition(value) == null)
			d.addValueDefinition(definition != null ? definition : ValueDefinition.infer(value, v));
		return b;
	}

	/** Adds all bundles of the other collection, merging those of the same name. */
	public void setValueBundleCollection(ValueBundleCollection other) {
		other.bundles.values().forEach(this::addValueBundle);
	}

	public void setSource(SourceType source) {
		this.source = source;
	}

	@Override
	public String toString() {
		return bundles.values().toString();
	}
}
