// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public class PolygonAttributes extends NodeComponent {
	private boolean antiAliased, flatShaded;
	private int culledFace, frontMode, backMode;
	private float offsetFactor, offsetUnits;

	public void setAntiAliased(boolean state) {
		antiAliased = state;
	}

	public void setCulledFace(int face) {
		culledFace = face;
	}

	/** Sets the draw mode of the front (true) or back faces. */
	public void setDrawMode(boolean front, int mode) {
		if (front)
			frontMode = mode;
		else
			backMode = mode;
	}

	public void setFlatShaded(boolean state) {
		flatShaded = state;
	}

	public void setPolygonOffset(float factor, float units) {
		offsetFactor = factor;
		offsetUnits = units;
	}
}
