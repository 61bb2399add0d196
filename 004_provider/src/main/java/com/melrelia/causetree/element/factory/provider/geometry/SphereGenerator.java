package com.melrelia.causetree.element.factory.provider.geometry;

/**
 * Builds an unindexed UV sphere centered on the origin: facets slices around the Y axis and
 * facets / 2 stacks from pole to pole (only the upper stacks when half), two triangles per patch.
 */
public class SphereGenerator {

	public static GeometryDataManager.GeometryData generate(float radius, int facets, boolean half) {
		int slices = Math.max(3, facets);
		int stacks = Math.max(2, slices / 2);
		// A half sphere needs an even stack count, so its last row ends on the equator.
		if (half && stacks % 2 != 0)
			stacks++;
		int rows = half ? stacks / 2 : stacks;
		int count = slices * rows * 6;
		float[] vertices = new float[count * 3];
		float[] normals = new float[count * 3];
		float[] texCoords = new float[count * 2];
		int v = 0;
		int t = 0;
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < slices; j++) {
				// corners of the patch in counter-clockwise order seen from outside
				int[][] corners = { { i, j }, { i + 1, j }, { i + 1, j + 1 }, { i, j }, { i + 1, j + 1 }, { i, j + 1 } };
				for (int[] c : corners) {
					double theta = Math.PI * c[0] / stacks;
					double phi = 2 * Math.PI * c[1] / slices;
					float nx = (float) (Math.sin(theta) * Math.sin(phi));
					float ny = (float) Math.cos(theta);
					float nz = (float) (Math.sin(theta) * Math.cos(phi));
					normals[v] = nx;
					normals[v + 1] = ny;
					normals[v + 2] = nz;
					vertices[v++] = nx * radius;
					vertices[v++] = ny * radius;
					vertices[v++] = nz * radius;
					texCoords[t++] = (float) c[1] / slices;
					texCoords[t++] = 1f - (float) c[0] / stacks;
				}
			}
		}
		GeometryDataManager.GeometryData geometryData = new GeometryDataManager.GeometryData();
		geometryData.setVertices(vertices);
		geometryData.setNormals(normals);
		geometryData.setTexCoords(new float[][] { texCoords });
		geometryData.setTexMaps(new int[1]);
		return geometryData;
	}

}
