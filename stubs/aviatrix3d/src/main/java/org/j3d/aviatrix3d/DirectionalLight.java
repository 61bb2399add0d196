// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public class DirectionalLight extends Light {
	private final float[] direction = { 0, 0, -1 };

	public void setDirection(float[] d) {
		copy(d, direction);
	}

	public void getDirection(float[] d) {
		copy(direction, d);
	}
}
