// Stub: replaces the maker's library com.melrelia.common.utils (written from the project's callers).
package com.melrelia.common.utils;

import java.io.Serializable;

/** An element name: an alphabetic part plus an optional copy number, written "name_N". */
public class EName implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String alpha;
	private final int number;
	private final boolean numbered;

	public EName(String name) throws ElementNameException {
		if (name == null || !name.matches("[^/\\s]+"))
			throw new ElementNameException("invalid element name: '" + name + "'");
		int i = name.lastIndexOf('_');
		numbered = i > 0 && i < name.length() - 1 && name.substring(i + 1).matches("\\d{1,9}");
		alpha = numbered ? name.substring(0, i) : name;
		number = numbered ? Integer.parseInt(name.substring(i + 1)) : 0;
	}

	private EName(String alpha, int number, boolean numbered) {
		this.alpha = alpha;
		this.number = number;
		this.numbered = numbered;
	}

	/** The copy number; 0 for an un-numbered name. */
	public int getNumber() {
		return number;
	}

	public boolean hasNumber() {
		return numbered;
	}

	public EName copy() {
		return new EName(alpha, number, numbered);
	}

	/** Same alphabetic part with the given number; 0 gives the un-numbered name. */
	public EName copy(int number) throws ElementNameException {
		if (number < 0)
			throw new ElementNameException("negative name number: " + number);
		return new EName(alpha, number, number > 0);
	}

	public EName getAlphabeticalAsName() {
		return new EName(alpha, 0, false);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EName && o.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return numbered ? alpha + "_" + number : alpha;
	}
}
