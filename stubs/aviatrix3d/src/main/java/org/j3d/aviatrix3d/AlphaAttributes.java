// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public class AlphaAttributes extends NodeComponent {
	private float cutoff;
	private int function;

	public void setAlphaCutoff(float value) {
		cutoff = value;
	}

	public void setAlphaFunction(int f) {
		function = f;
	}
}
