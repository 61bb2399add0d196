// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public class DepthAttributes extends NodeComponent {
	private boolean depthWrite = true;
	private int function;

	public void enableDepthWrite(boolean state) {
		depthWrite = state;
	}

	public void setDepthFunction(int f) {
		function = f;
	}
}
