// Stub: replaces the maker's library com.melrelia.common.utils (written from the project's callers).
package com.melrelia.common.utils;

public final class MathUtils {

	private MathUtils() {
	}

	public static double fastSquareRoot(double a) {
		return Math.sqrt(a);
	}

	/** True if value is a multiple of n. */
	public static boolean ifMultiple(int value, int n) {
		return value % n == 0;
	}
}
