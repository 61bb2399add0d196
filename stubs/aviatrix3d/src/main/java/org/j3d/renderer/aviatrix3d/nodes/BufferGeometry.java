// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.renderer.aviatrix3d.nodes;

import java.nio.FloatBuffer;

import org.j3d.aviatrix3d.BoundingBox;
import org.j3d.aviatrix3d.Geometry;
import org.j3d.aviatrix3d.rendering.BoundingVolume;

/** Geometry whose per-vertex data lives in NIO buffers (kept by reference, as given). */
public abstract class BufferGeometry extends Geometry {
	protected FloatBuffer vertices, normals, colors;
	protected FloatBuffer[] texCoords;
	protected int[] texTypes, texSetMap;
	protected int vertexType = 3, validVertexCount;
	protected boolean colorAlpha;

	public int getValidVertexCount() {
		return validVertexCount;
	}

	public void setValidVertexCount(int count) {
		if (count < 0)
			throw new IllegalArgumentException("negative vertex count");
		validVertexCount = count;
	}

	/** type is the number of coordinates per vertex (2, 3 or 4). */
	public void setVertices(int type, FloatBuffer coords) {
		if (type < 2 || type > 4)
			throw new IllegalArgumentException("bad vertex type " + type);
		vertexType = type;
		vertices = coords;
	}

	public void getVertices(FloatBuffer dest) {
		copy(vertices, dest, validVertexCount * vertexType);
	}

	public void setNormals(FloatBuffer normals) {
		this.normals = normals;
	}

	public void getNormals(FloatBuffer dest) {
		copy(normals, dest, validVertexCount * 3);
	}

	public void setColors(boolean hasAlpha, FloatBuffer colors) {
		colorAlpha = hasAlpha;
		this.colors = colors;
	}

	public void getColors(FloatBuffer dest) {
		copy(colors, dest, validVertexCount * (colorAlpha ? 4 : 3));
	}

	public void setTextureCoordinates(int[] types, FloatBuffer[] coords) {
		setTextureCoordinates(types, coords, coords.length);
	}

	public void setTextureCoordinates(int[] types, FloatBuffer[] coords, int numSets) {
		if (types.length < numSets || coords.length < numSets)
			throw new IllegalArgumentException("fewer arrays than numSets");
		texTypes = types;
		texCoords = coords;
	}

	public void setTextureSetMap(int[] map, int numSets) {
		texSetMap = java.util.Arrays.copyOf(map, numSets);
	}

	/** The bounds set explicitly, else the box around the valid vertices. */
	@Override
	public BoundingVolume getBounds() {
		if (bounds != null || vertices == null || validVertexCount == 0)
			return bounds;
		float[] min = new float[3], max = new float[3];
		for (int j = 0; j < Math.min(3, vertexType); j++) {
			min[j] = Float.MAX_VALUE;
			max[j] = -Float.MAX_VALUE;
			for (int i = 0; i < validVertexCount; i++) {
				float f = vertices.get(i * vertexType + j);
				min[j] = Math.min(min[j], f);
				max[j] = Math.max(max[j], f);
			}
		}
		BoundingBox b = new BoundingBox();
		b.setMinimum(min[0], min[1], min[2]);
		b.setMaximum(max[0], max[1], max[2]);
		return b;
	}

	/** Copies up to n floats from the start of src to the start of dest. */
	private static void copy(FloatBuffer src, FloatBuffer dest, int n) {
		if (src == null)
			return;
		n = Math.min(n, Math.min(src.capacity(), dest.capacity()));
		for (int i = 0; i < n; i++)
			dest.put(i, src.get(i));
	}
}
