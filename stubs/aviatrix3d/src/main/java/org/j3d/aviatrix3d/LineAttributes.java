// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public class LineAttributes extends NodeComponent {
	private float width = 1;

	public void setLineWidth(float w) {
		width = w;
	}
}
