// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public abstract class IndexedVertexGeometry extends VertexGeometry {
	private int[] indices;

	public void setIndices(int[] index, int num) {
		indices = java.util.Arrays.copyOf(index, num);
	}
}
