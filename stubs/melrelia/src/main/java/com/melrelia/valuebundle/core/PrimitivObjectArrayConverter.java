// Stub: replaces the maker's library com.melrelia.valuebundle.core (written from the project's callers).
package com.melrelia.valuebundle.core;

import java.io.Serializable;

/** Converts between boxed and primitive arrays (null gives null). */
public class PrimitivObjectArrayConverter {

	public static float[] convertFloatArray(Float[] a) {
		return convertFloatArray((Serializable[]) a);
	}

	/** The elements must be Numbers. */
	public static float[] convertFloatArray(Serializable[] a) {
		if (a == null)
			return null;
		float[] r = new float[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = ((Number) a[i]).floatValue();
		return r;
	}

	public static Float[] convertFloatArray(float[] a) {
		if (a == null)
			return null;
		Float[] r = new Float[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[i];
		return r;
	}

	public static Double[] convertDoubleArray(double[] a) {
		if (a == null)
			return null;
		Double[] r = new Double[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[i];
		return r;
	}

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
