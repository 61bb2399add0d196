// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

import org.j3d.aviatrix3d.rendering.BoundingVolume;

/** An axis-aligned box (empty at the origin until set). */
public class BoundingBox extends BoundingVolume {
	private final float[] min = new float[3], max = new float[3];

	public void setMinimum(float x, float y, float z) {
		min[0] = x;
		min[1] = y;
		min[2] = z;
	}

	public void setMaximum(float x, float y, float z) {
		max[0] = x;
		max[1] = y;
		max[2] = z;
	}

	@Override
	public void getExtents(float[] minimum, float[] maximum) {
		copy3(min, minimum);
		copy3(max, maximum);
	}

	@Override
	public void getCenter(float[] center) {
		for (int i = 0; i < 3; i++)
			center[i] = (min[i] + max[i]) / 2;
	}

	/** Width, height and depth. */
	public void getSize(float[] size) {
		for (int i = 0; i < 3; i++)
			size[i] = max[i] - min[i];
	}

	private static void copy3(float[] from, float[] to) {
		System.arraycopy(from, 0, to, 0, 3);
	}
}
