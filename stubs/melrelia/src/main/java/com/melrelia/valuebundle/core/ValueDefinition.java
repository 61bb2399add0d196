// Stub: replaces the maker's library com.melrelia.valuebundle.core (written from the project's callers).
package com.melrelia.valuebundle.core;

import com.melrelia.common.utils.ElementPath;
import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * A typed value slot: name, type name (see {@link #TYPES}), array flag, optional default value
 * and a "requested" flag (a value the bundle must have).
 */
public class ValueDefinition implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Type names and the Java class of one value (an array definition holds an array of it). */
	public static final Map<String, Class<?>> TYPES = new HashMap<>();
	static {
		TYPES.put("string", String.class);
		TYPES.put("bool", Boolean.class);
		TYPES.put("int", Integer.class);
		TYPES.put("long", Long.class);
		TYPES.put("short", Short.class);
		TYPES.put("float", Float.class);
		TYPES.put("double", Double.class);
		TYPES.put("uri", URI.class);
		TYPES.put("element-path", ElementPath.class);
	}
	private final VName name;
	private final String type;
	private final boolean array;
	private Serializable defaultValue;
	private boolean requested;

	public ValueDefinition(VName name, String type, boolean isArray) throws ValueTypeException {
		if (!TYPES.containsKey(type))
			throw new ValueTypeException("Unknown value type '" + type + "' of " + name);
		this.name = name;
		this.type = type;
		this.array = isArray;
	}

	/** A definition fitting the Java class of the value (String for null); a Path becomes a URI. */
	static ValueDefinition infer(VName name, Object value) throws ValueTypeException {
		Class<?> c = value == null ? String.class : value.getClass();
		boolean array = c.isArray();
		if (array)
			c = c.getComponentType();
		c = MethodType.methodType(c).wrap().returnType();
		if (Path.class.isAssignableFrom(c))
			c = URI.class;
		for (Map.Entry<String, Class<?>> e : TYPES.entrySet())
			if (e.getValue() == c)
				return new ValueDefinition(name, e.getKey(), array);
		throw new ValueTypeException("No value type for " + c.getName() + " (" + name + ")");
	}

	public VName getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean isArray() {
		return array;
	}

	public Serializable getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Serializable value) throws ValueTypeException {
		defaultValue = convert(value);
	}

	public boolean isRequested() {
		return requested;
	}

	public void setRequested(boolean requested) {
		this.requested = requested;
	}

	/**
	 * The value as this definition's Java type: numbers, number strings, "true"/"false", URI and
	 * ElementPath strings and Paths are converted, primitive arrays boxed, a single value becomes a
	 * one-element array and a one-element array a single value.
	 */
	public Serializable convert(Object value) throws ValueTypeException {
		if (value == null)
			return null;
		boolean isArray = value.getClass().isArray();
		if (!array)
			return one(isArray && Array.getLength(value) == 1 ? Array.get(value, 0) : value);
		if (!isArray)
			value = new Object[] { value };
		int n = Array.getLength(value);
		Object out = Array.newInstance(TYPES.get(type), n);
		for (int i = 0; i < n; i++)
			Array.set(out, i, one(Array.get(value, i)));
		return (Serializable) out;
	}

	private Serializable one(Object v) throws ValueTypeException {
		if (v == null || TYPES.get(type).isInstance(v))
			return (Serializable) v;
		try {
			if (type.equals("string") && !v.getClass().isArray())
				return v.toString();
			if (v instanceof Path && type.equals("uri"))
				return ((Path) v).toUri();
			if (v instanceof String) {
				String s = (String) v;
				switch (type) {
				case "bool":
					if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
						return Boolean.valueOf(s);
					break;
				case "uri":
					return new URI(s);
				case "element-path":
					return new ElementPath(s);
				default:
					v = new BigDecimal(s.trim());
				}
			}
			if (v instanceof Number) {
				Number n = (Number) v;
				switch (type) {
				case "int": return n.intValue();
				case "long": return n.longValue();
				case "short": return n.shortValue();
				case "float": return n.floatValue();
				case "double": return n.doubleValue();
				}
			}
		} catch (Exception ex) {
			// not convertible
		}
		throw new ValueTypeException("Cannot convert '" + v + "' (" + v.getClass().getSimpleName() + ") to "
				+ type + (array ? "[]" : "") + " of " + name);
	}

	/** The text as this definition's type (an array from comma-separated parts), or null. */
	Serializable parse(String text) {
		try {
			return convert(array ? text.trim().split("\\s*,\\s*") : text);
		} catch (ValueTypeException ex) {
			return null;
		}
	}

	static String toString(Object value) {
		if (value == null || !value.getClass().isArray())
			return String.valueOf(value);
		StringJoiner j = new StringJoiner(", ", "[", "]");
		for (int i = 0; i < Array.getLength(value); i++)
			j.add(String.valueOf(Array.get(value, i)));
		return j.toString();
	}

	@Override
	public String toString() {
		return name + ":" + type + (array ? "[]" : "");
	}
}
