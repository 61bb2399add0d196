// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d.rendering;

/** A volume that bounds a piece of geometry. */
public abstract class BoundingVolume {
	/** Writes the centre (x, y, z) into center. */
	public abstract void getCenter(float[] center);

	/** Writes the minimum and maximum corners into min and max. */
	public abstract void getExtents(float[] min, float[] max);
}
