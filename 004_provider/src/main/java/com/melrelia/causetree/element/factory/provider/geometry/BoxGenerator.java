/*
 * Produces the data for a box centered on the origin as unindexed triangles. generate takes the
 * width, height and depth, or 1 on each axis when the array is null or has fewer than three
 * entries. It fills a GeometryDataManager.GeometryData with positions, normals, one set of texture
 * coordinates and per-vertex colors. Every array lists the faces in the same order, front, left,
 * back, right, top, bottom, with six vertices per face, so entry i of each array describes the
 * same vertex.
 */
package com.melrelia.causetree.element.factory.provider.geometry;

public class BoxGenerator {
	static final float[] DEFAULT_CUBE_DIMENSION = new float[] { 1F, 1F, 1F };

	public static GeometryDataManager.GeometryData generate(float[] cubeData) {
		float boxWidth = DEFAULT_CUBE_DIMENSION[0];
		float boxHeight = DEFAULT_CUBE_DIMENSION[1];
		float boxDepth = DEFAULT_CUBE_DIMENSION[2];

		// Only the first three entries are read; longer arrays are accepted and the rest are
		// ignored.
		if ((cubeData != null) && (cubeData.length >= 3)) {
			boxWidth = cubeData[0];
			boxHeight = cubeData[1];
			boxDepth = cubeData[2];
		}

		float[] vertices = generateUnindexedCoordinates(boxWidth, boxHeight, boxDepth);
		float[] normals = generateNormals();
		float[] texCoords = generateTexture2D();
		float[] colors = generateFaceColors();

		GeometryDataManager.GeometryData geometryData = new GeometryDataManager.GeometryData();

		geometryData.setVertices(vertices);
		geometryData.setNormals(normals);
		// The single texture-coordinate array, two floats per vertex, is wrapped in an outer array
		// of length one.
		geometryData.setTexCoords(new float[][] { texCoords });
		geometryData.setTexMaps(new int[2]);
		geometryData.setColor(colors);

		return geometryData;
	}

	/**
	 * Each face is two triangles of three vertices, 36 vertices and 108 floats in all, with
	 * corners at plus or minus half of each size. For sizes 2, 4 and 6 the front face lies at z =
	 * 3, with x in [-1, 1] and y in [-2, 2].
	 */
	private static float[] generateUnindexedCoordinates(float boxWidth, float boxHeight, float boxDepth) {
		float sx = boxWidth / 2f;
		float sy = boxHeight / 2f;
		float sz = boxDepth / 2f;

		float[] vertices = new float[] { sx, -sy, sz, sx, sy, sz, -sx, sy, sz, -sx, sy, sz, -sx, -sy, sz, sx, -sy, sz, // front face
				-sx, -sy, sz, -sx, sy, sz, -sx, sy, -sz, -sx, sy, -sz, -sx, -sy, -sz, -sx, -sy, sz, // left face
				-sx, -sy, -sz, -sx, sy, -sz, sx, sy, -sz, sx, sy, -sz, sx, -sy, -sz, -sx, -sy, -sz, // back face
				sx, -sy, -sz, sx, sy, -sz, sx, sy, sz, sx, sy, sz, sx, -sy, sz, sx, -sy, -sz, // right face
				sx, sy, sz, sx, sy, -sz, -sx, sy, -sz, -sx, sy, -sz, -sx, sy, sz, sx, sy, sz, // top face
				-sx, -sy, -sz, sx, -sy, -sz, sx, -sy, sz, sx, -sy, sz, -sx, -sy, sz, -sx, -sy, -sz, // bottom face
		};

		return vertices;
	}

	/**
	 * One normal per vertex: the face's outward axis is repeated six times, 108 floats matching
	 * the positions.
	 */
	private static float[] generateNormals() {
		float[] normals = new float[] { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, // front face
				-1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, // left face
				0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, // back face
				1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, // right face
				0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, // top face
				0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0 }; // bottom face
		return normals;
	}

	/**
	 * Two floats per vertex, 72 in all; the first five faces share one pattern, while the bottom
	 * face uses a different ordering.
	 */
	private static float[] generateTexture2D() {
		/* @formatter:off */
		float[] texCoords = new float[] { 1F, 0F, 1F, 1F, 0F, 1F, // front face
				0F, 1F, 0F, 0F, 1F, 0F,
				1F, 0F, 1F, 1F, 0F, 1F, // left face
				0F, 1F, 0F, 0F, 1F, 0F,
				1F, 0F, 1F, 1F, 0F, 1F, // back face
				0F, 1F, 0F, 0F, 1F, 0F,
				1F, 0F, 1F, 1F, 0F, 1F, // right face
				0F, 1F, 0F, 0F, 1F, 0F,
				1F, 0F, 1F, 1F, 0F, 1F, // top face
				0F, 1F, 0F, 0F, 1F, 0F,
				0F, 0F, 1F, 0F, 1F, 1F, // bottom face
				1F, 1F, 0F, 1F, 0F, 0F };
		/* @formatter:on */

		return texCoords;
	}

	/**
	 * Four floats per vertex, 144 in all. Each face has one color for all six of its vertices, and
	 * the fourth component falls by 0.2 per face, from 1 on the front face to 0 on the bottom
	 * face.
	 */
	private static float[] generateFaceColors() {
		/* @formatter:off */
		float[] colors = new float[] { 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, // front face
				1, 0, 0, 0.8F, 1, 0, 0, 0.8F, 1, 0, 0, 0.8F, 1, 0, 0, 0.8F, 1, 0, 0, 0.8F, 1, 0, 0, 0.8F, // left face
				1, 0, 1, 0.6F, 1, 0, 1, 0.6F, 1, 0, 1, 0.6F, 1, 0, 1, 0.6F, 1, 0, 1, 0.6F, 1, 0, 1, 0.6F, // back face
				0, 0, 1, 0.4F, 0, 0, 1, 0.4F, 0, 0, 1, 0.4F, 0, 0, 1, 0.4F, 0, 0, 1, 0.4F, 0, 0, 1, 0.4F, // right face
				0, 1, 1, 0.2F, 0, 1, 1, 0.2F, 0, 1, 1, 0.2F, 0, 1, 1, 0.2F, 0, 1, 1, 0.2F, 0, 1, 1, 0.2F, // top face
				0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0 }; // bottom face
		/* @formatter:on */

		return colors;
	}

}
