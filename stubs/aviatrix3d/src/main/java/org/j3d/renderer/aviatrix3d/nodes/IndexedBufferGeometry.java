// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.renderer.aviatrix3d.nodes;

/** BufferGeometry whose primitives are built from an index list. */
public abstract class IndexedBufferGeometry extends BufferGeometry {
	protected int[] indices = new int[0];
	protected int validIndexCount;

	/** Uses the first numValid entries of indices (kept by reference). */
	public void setIndices(int[] indices, int numValid) {
		if (numValid < 0 || numValid > indices.length)
			throw new IllegalArgumentException("bad index count " + numValid);
		this.indices = indices;
		validIndexCount = numValid;
	}

	public int getValidIndexCount() {
		return validIndexCount;
	}

	/** Copies the valid indices into dest, as many as fit. */
	public void getIndices(int[] dest) {
		System.arraycopy(indices, 0, dest, 0, Math.min(validIndexCount, dest.length));
	}
}
