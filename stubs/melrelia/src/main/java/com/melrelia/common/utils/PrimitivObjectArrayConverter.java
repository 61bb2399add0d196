// Stub: replaces the maker's library com.melrelia.common.utils (written from the project's callers).
package com.melrelia.common.utils;

import java.io.Serializable;

/** Converts between boxed and primitive arrays; a null array gives null. */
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

	public static float[] convertToFloatArray(Double[] a) {
		return convertFloatArray((Serializable[]) a);
	}

	public static double[] convertDoubleArray(Double[] a) {
		return toDoubles(a);
	}

	public static double[] convertDoubleArray(Float[] a) {
		return toDoubles(a);
	}

	private static double[] toDoubles(Number[] a) {
		if (a == null)
			return null;
		double[] r = new double[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[i].doubleValue();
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

	public static int[] convertIntegerArray(Integer[] a) {
		if (a == null)
			return null;
		int[] r = new int[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[i];
		return r;
	}

	public static boolean[] convertBooleanArray(Boolean[] a) {
		if (a == null)
			return null;
		boolean[] r = new boolean[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[i];
		return r;
	}
}
