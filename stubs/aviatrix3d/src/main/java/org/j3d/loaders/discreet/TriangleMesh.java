// Stand-in for the j3d 3DS loader data classes (written from the project's callers).
package org.j3d.loaders.discreet;

/** A 3DS triangle mesh: vertices (x, y, z), faces (3 indices each), texture coordinates (u, v). */
public class TriangleMesh {
	public float[] vertices;
	public int numVertices;
	public int[] faces;
	public int numFaces;
	public float[] texCoords;
	public MaterialData[] materials;
}
