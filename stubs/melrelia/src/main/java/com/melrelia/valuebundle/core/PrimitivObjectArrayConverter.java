// Stub: replaces the maker's library com.melrelia.valuebundle.core (written from the project's callers).
package com.melrelia.valuebundle.core;

import java.io.Serializable;

/** Converts between boxed and primitive arrays (null gives null), as the one of com.melrelia.common.utils. */
public class PrimitivObjectArrayConverter extends com.melrelia.common.utils.PrimitivObjectArrayConverter {

	/** The elements must be Numbers. */
	public static int[] convertIntegerArray(Serializable[] a) {
		if (a == null)
			return null;
		int[] r = new int[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = ((Number) a[i]).intValue();
		return r;
	}
}
