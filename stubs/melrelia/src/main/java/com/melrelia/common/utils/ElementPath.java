// Stub: replaces the maker's library com.melrelia.common.utils (written from the project's callers).
package com.melrelia.common.utils;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;

/** A path of element names from the tree root down to an element, written "a/b/c". */
public class ElementPath implements Comparable<ElementPath>, Serializable {

	private static final long serialVersionUID = 1L;

	private final EName[] names;

	public ElementPath() {
		names = new EName[0];
	}

	public ElementPath(String path) throws ElementNameException {
		if (path == null)
			throw new ElementNameException("element path is null");
		String p = path.replaceAll("^/+|/+$", "");
		String[] parts = p.isEmpty() ? new String[0] : p.split("/");
		names = new EName[parts.length];
		for (int i = 0; i < parts.length; i++)
			names[i] = new EName(parts[i]);
	}

	private ElementPath(EName[] names) {
		this.names = names;
	}

	public EName getName() {
		return names.length == 0 ? null : names[names.length - 1];
	}

	public EName getRootName() {
		return names.length == 0 ? null : names[0];
	}

	public EName[] getNames() {
		return names.clone();
	}

	/** The path without its last name; the empty path for a root path. */
	public ElementPath getParentElementPath() {
		return new ElementPath(Arrays.copyOf(names, Math.max(0, names.length - 1)));
	}

	public ElementPath getElementPathWithAddedName(EName name) {
		EName[] n = Arrays.copyOf(names, names.length + 1);
		n[names.length] = name;
		return new ElementPath(n);
	}

	public ElementPath getElementPathWithAddedName(String name) throws ElementNameException {
		return getElementPathWithAddedName(new EName(name));
	}

	public ElementPath getElementPathWithChangedRoot(EName root) {
		return getElementPathWithChangePart(1, root);
	}

	/** Replaces the name at the 1-based level (level 1 is the root). */
	public ElementPath getElementPathWithChangePart(int level, EName name) {
		EName[] n = names.clone();
		n[level - 1] = name;
		return new ElementPath(n);
	}

	public ElementPath copy() {
		return new ElementPath(names.clone());
	}

	public int size() {
		return names.length;
	}

	public boolean isEmpty() {
		return names.length == 0;
	}

	public URI toElementUri() {
		return URI.create("element:/" + this);
	}

	@Override
	public int compareTo(ElementPath o) {
		for (int i = 0; i < Math.min(names.length, o.names.length); i++) {
			int c = names[i].toString().compareTo(o.names[i].toString());
			if (c != 0)
				return c;
		}
		return names.length - o.names.length;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ElementPath && Arrays.equals(names, ((ElementPath) o).names);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(names);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (EName n : names)
			b.append(b.length() == 0 ? "" : "/").append(n);
		return b.toString();
	}
}
