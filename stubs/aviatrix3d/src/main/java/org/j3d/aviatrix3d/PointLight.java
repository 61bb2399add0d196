// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public class PointLight extends Light {
	private final float[] position = new float[3], attenuation = { 1, 0, 0 };

	public void setPosition(float[] p) {
		copy(p, position);
	}

	public void getPosition(float[] p) {
		copy(position, p);
	}

	/** Constant, linear and quadratic attenuation. */
	public void setAttenuation(float[] a) {
		copy(a, attenuation);
	}

	public void getAttenuation(float[] a) {
		copy(attenuation, a);
	}
}
