// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

import java.util.Arrays;

import org.j3d.aviatrix3d.rendering.BoundingVolume;

/** Geometry from a vertex array; keeps what is set and derives its bounds from the valid vertices. */
public abstract class VertexGeometry extends Geometry {
	public static final int COORDINATE_2 = 2;
	public static final int COORDINATE_3 = 3;
	public static final int COORDINATE_4 = 4;
	public static final int TEXTURE_COORDINATE_2 = 2;

	private int vertexType = COORDINATE_3, validCount;
	private float[] vertices, normals, colors, singleColor;
	private boolean colorAlpha;
	private int[] texTypes, texSetMap;
	private float[][] texCoords;

	public void setVertices(int type, float[] v) {
		setVertices(type, v, v == null ? 0 : v.length / type);
	}

	/**
	 * Keeps the array with no timing check, unlike Aviatrix3D, which throws
	 * InvalidWriteTimingException when live geometry is changed outside its bounds callback.
	 */
	public void setVertices(int type, float[] v, int num) {
		vertexType = type;
		vertices = v;
		validCount = num;
	}

	public void getVertices(float[] v) {
		System.arraycopy(vertices, 0, v, 0, validCount * vertexType);
	}

	public int getVertexType() {
		return vertexType;
	}

	public void setValidVertexCount(int count) {
		validCount = count;
	}

	public int getValidVertexCount() {
		return validCount;
	}

	public void setNormals(float[] n) {
		normals = n;
	}

	/** Per-vertex colours, RGBA when hasAlpha. */
	public void setColors(boolean hasAlpha, float[] c) {
		colorAlpha = hasAlpha;
		colors = c;
	}

	public void setSingleColor(boolean hasAlpha, float[] c) {
		colorAlpha = hasAlpha;
		singleColor = c;
	}

	public void setTextureCoordinates(int[] types, float[][] coords) {
		setTextureCoordinates(types, coords, coords.length);
	}

	public void setTextureCoordinates(int[] types, float[][] coords, int numSets) {
		texTypes = Arrays.copyOf(types, numSets);
		texCoords = Arrays.copyOf(coords, numSets);
	}

	public void setTextureSetMap(int[] map, int num) {
		texSetMap = Arrays.copyOf(map, num);
	}

	@Override
	public BoundingVolume getBounds() {
		if (bounds != null || vertices == null || validCount == 0)
			return bounds;
		float[] min = { Float.MAX_VALUE, Float.MAX_VALUE, vertexType == 2 ? 0 : Float.MAX_VALUE };
		float[] max = { -Float.MAX_VALUE, -Float.MAX_VALUE, vertexType == 2 ? 0 : -Float.MAX_VALUE };
		for (int i = 0; i < validCount; i++)
			for (int j = 0; j < Math.min(3, vertexType); j++) {
				float f = vertices[i * vertexType + j];
				min[j] = Math.min(min[j], f);
				max[j] = Math.max(max[j], f);
			}
		BoundingBox b = new BoundingBox();
		b.setMinimum(min[0], min[1], min[2]);
		b.setMaximum(max[0], max[1], max[2]);
		return b;
	}
}
