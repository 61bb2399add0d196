// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

import org.j3d.aviatrix3d.rendering.BoundingVolume;

/** Base of all geometry; subclasses without explicit bounds override getBounds to compute them. */
public abstract class Geometry extends NodeComponent {
	protected BoundingVolume bounds;
	private int pickMask = -1;

	public void boundsChanged(NodeUpdateListener l) {
		request(l, true);
	}

	public void setBounds(BoundingVolume b) {
		bounds = b;
	}

	public BoundingVolume getBounds() {
		return bounds;
	}

	public int getPickMask() {
		return pickMask;
	}

	/** Geometry is always a single pick target. */
	public int getPickTargetType() {
		return 1;
	}
}
