// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

/**
 * Setters skip Aviatrix3D's InvalidWriteTimingException check for live writes outside callbacks.
 */
public class SpotLight extends Light {
	private final float[] position = new float[3], direction = { 0, 0, -1 };
	private float cutOff = (float) (Math.PI / 4), dropOff;

	public void setPosition(float[] p) {
		copy(p, position);
	}

	public void getPosition(float[] p) {
		copy(position, p);
	}

	public void setDirection(float[] d) {
		copy(d, direction);
	}

	public void getDirection(float[] d) {
		copy(direction, d);
	}

	public void setCutOffAngle(float angle) {
		cutOff = angle;
	}

	public float getCutOffAngle() {
		return cutOff;
	}

	public void setDropOffRateExponent(float exp) {
		dropOff = exp;
	}

	public float getDropOffRateExponent() {
		return dropOff;
	}
}
