// Stub: replaces the maker's library com.melrelia.common.utils (written from the project's callers).
package com.melrelia.common.utils;

public final class MathExt {

	private MathExt() {
	}

	public static double sin(double a) {
		return Math.sin(a);
	}

	public static double cos(double a) {
		return Math.cos(a);
	}

	/** Cosine of the angle, derived from its known sine and the angle's quadrant. */
	public static double cosFromSin(double sin, double angle) {
		double cos = Math.sqrt(1.0 - sin * sin);
		double a = Math.abs(angle % (2 * Math.PI));
		return a > Math.PI / 2 && a < Math.PI * 1.5 ? -cos : cos;
	}

	public static double sqrt(double a) {
		return Math.sqrt(a);
	}

	public static double atan2(double y, double x) {
		return Math.atan2(y, x);
	}
}
