// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public abstract class Background extends Leaf {
	final float[] color = { 0, 0, 0, 1 };

	/** RGB or RGBA. */
	public void setColor(float[] c) {
		copy(c, color);
	}
}
