// Stub: replaces the maker's library com.melrelia.valuebundle.core (written from the project's callers).
package com.melrelia.valuebundle.core;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Name of a value, a bundle or a message: letters, digits, '_', '-' and '.'; the '.' separates
 * groups from the last part, e.g. "overlay1.image-file".
 */
public class VName implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;

	public VName(String name) throws ValueException {
		if (name == null || !name.matches("[A-Za-z0-9_.-]+"))
			throw new ValueException("Invalid name: '" + name + "'");
		this.name = name;
	}

	/** Like the constructor, but throws IllegalArgumentException for an invalid name. */
	public static VName parse(String name) {
		try {
			return new VName(name);
		} catch (ValueException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	public String getNameAsString() {
		return name;
	}

	private String[] parts() {
		return name.split("\\.");
	}

	/** All parts but the last; empty if the name has no group. */
	public String[] getGroups() {
		String[] p = parts();
		return Arrays.copyOf(p, p.length - 1);
	}

	/** True if the last parts of this name equal all parts of the given name. */
	public boolean hasLast(VName last) {
		return hasLast(last, last.parts().length);
	}

	/** True if the last count parts of this name and of the given name are equal. */
	public boolean hasLast(VName last, int count) {
		String[] a = parts(), b = last.parts();
		if (count > a.length || count > b.length)
			return false;
		return Arrays.equals(a, a.length - count, a.length, b, b.length - count, b.length);
	}

	public VName copy() {
		return this;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VName && ((VName) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
