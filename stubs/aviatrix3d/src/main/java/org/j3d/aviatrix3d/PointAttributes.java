// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public class PointAttributes extends NodeComponent {
	private float size = 1;

	public void setPointSize(float s) {
		size = s;
	}
}
