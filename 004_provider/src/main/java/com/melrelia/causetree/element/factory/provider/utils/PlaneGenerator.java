package com.melrelia.causetree.element.factory.provider.utils;

import org.j3d.aviatrix3d.Geometry;
import org.j3d.aviatrix3d.IndexedTriangleArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaneGenerator {
    static private final Logger LOGGER = LoggerFactory.getLogger(PlaneGenerator.class);

    /**
     * Create a square with a number of plane vertices and faces, which are mapped
     * horizontal (x-, z-plane) to the world.
     * @param bounds bounds for the size of the horizontal plane in world coordinates
     * (double[0] == minX, double[1] == minZ, double[2] == maxX, double[3] == maxZ)
     * @param numberOfPlanes the number of planes to create; should be at last '1'
     * @param PY for the plane coordinates: the y value is set to this parameter
     * @param texDisplaceFactor defines the number of how often a texture (complete) should be repeated
     * @param color a single color or a color list, with or without alpha values; may be null
     * @return a Geometry containing the horizontal plane
     */
    public static Geometry buildHorizontal(double[] bounds,
                                           int numberOfPlanes,
                                           float PY,
                                           float texDisplaceFactor,
                                           float[] color) {

        // numberOfPlanes becomes vertices per side: one plane gives a 2x2 vertex grid, and values
        // below 1 are treated as 1.
        if (numberOfPlanes < 1) {
            LOGGER.warn("Count should be '1' at last; Set plane count to '1'!");
            numberOfPlanes = 2;
        } else {
            numberOfPlanes++;
        }

        // A factor of 0 would give every vertex texture coordinate (0, 0).
        if (texDisplaceFactor == 0) {
            LOGGER.warn("Texture factor should NOT be '0.0' at last; Set texture factor to '1.0'!");
            texDisplaceFactor = 1;
        }

        double deltaX = bounds[2] - bounds[0];
        double deltaZ = bounds[3] - bounds[1];
        // Example: bounds {0, 0, 10, 10} with two planes gives 3 vertices per side spaced 5 apart,
        // 9 vertices in all.
        double tmpDeltaX = deltaX / (numberOfPlanes - 1);
        double tmpDeltaZ = deltaZ / (numberOfPlanes - 1);

        int vertexNumber = numberOfPlanes * numberOfPlanes;
        float vertexCoordinates[] = new float[vertexNumber * 3];
        float textureCoordinates[] = new float[vertexNumber * 2];

        double s = 0.0, t = 0.0;
        // The texture spans texDisplaceFactor repeats across the plane; factor 2 with 3 vertices
        // per side gives steps of 1.0 and coordinates 0, 1, 2.
        double texDisplaceStep = (1.0 / (numberOfPlanes - 1)) * texDisplaceFactor;

        // set vertex and texture coordinates
        for (int i = 0; i < numberOfPlanes; i++) {
            // s restarts on every outer pass, so s grows along z (k) and t along x (i).
            s = 0.0f;
            for (int k = 0; k < numberOfPlanes; k++) {
                int ind = i * numberOfPlanes + k;
                vertexCoordinates[3 * ind + 0] = (float) (i * tmpDeltaX + bounds[0]); // x
                vertexCoordinates[3 * ind + 1] = PY; // y
                vertexCoordinates[3 * ind + 2] = (float) (k * tmpDeltaZ + bounds[1]); // z
                textureCoordinates[2 * ind] = Double.valueOf(s).floatValue();
                textureCoordinates[2 * ind + 1] = Double.valueOf(t).floatValue();
                s += texDisplaceStep;
            }
            t += texDisplaceStep;
        }

        // Two triangles per cell, three indices each; 3 vertices per side gives 4 cells and 24
        // indices.
        int indexNumber = 6 * (numberOfPlanes - 1) * (numberOfPlanes - 1);
        int indexCoordinates[] = new int[indexNumber];
        int vertexIndex = 0;
        int cellIndex = 0;

        for (int i = 0; i < numberOfPlanes - 1; i++) {
            for (int k = 0; k < numberOfPlanes - 1; k++) {
                // With n vertices per side, a cell at vertex v forms triangles (v, v+1, v+n) and
                // (v+1, v+n+1, v+n).
                cellIndex = i * numberOfPlanes + k;
                indexCoordinates[vertexIndex] = cellIndex + 0;
                indexCoordinates[vertexIndex + 1] = cellIndex + 1;
                indexCoordinates[vertexIndex + 2] = cellIndex + numberOfPlanes;
                indexCoordinates[vertexIndex + 3] = cellIndex + 1;
                indexCoordinates[vertexIndex + 4] = cellIndex + numberOfPlanes + 1;
                indexCoordinates[vertexIndex + 5] = cellIndex + numberOfPlanes;
                vertexIndex += 6;
            }
        }

        // fill and return triangle data
        IndexedTriangleArray aviatrixGeometryData = new IndexedTriangleArray();
        aviatrixGeometryData.setValidVertexCount(vertexCoordinates.length);
        aviatrixGeometryData.setVertices(3, vertexCoordinates);
        aviatrixGeometryData.setIndices(indexCoordinates, indexCoordinates.length);

        // Fewer than 3 values sets no color; lengths 3 and 4 are single colors, and a list
        // divisible by both 3 and 4, such as 12 values, is taken as RGB.
        if (color != null && color.length > 2) {
            if (color.length == 3) { // only one color without alpha value
                aviatrixGeometryData.setSingleColor(false, color);
            } else if (color.length == 4) { // only one color with alpha value
                aviatrixGeometryData.setSingleColor(true, color);
            } else if (color.length % 3 == 0) { // color list without alpha value
                aviatrixGeometryData.setColors(false, color);
            } else if (color.length % 4 == 0) { // color list with alpha value
                aviatrixGeometryData.setColors(true, color);
            }
        }

        // One texture unit with two coordinates (s, t) per vertex.
        aviatrixGeometryData.setTextureCoordinates(new int[] {2}, new float[][] {textureCoordinates});

        return aviatrixGeometryData;

    }

    /**
     * Create a square with a number of plane vertices and faces, which are mapped
     * vertical (x-, y-plane) to the world.
     * @param bounds bounds for the size of the vertical plane in world coordinates
     * (double[0] == minX, double[1] == minY, double[2] == maxX, double[3] == maxY)
     * @param numberOfPlanes the number of planes to create; should be at last '1'
     * @param PZ for the plane coordinates: the z value is set to this parameter
     * @param texDisplaceFactor defines the number of how often a texture (complete) should be repeated
     * @param color a single color or a color list, with or without alpha values; may be null
     * @return a Geometry containing the vertical plane
     */
    public static Geometry buildVertical(double[] bounds,
                                         int numberOfPlanes,
                                         float PZ,
                                         float texDisplaceFactor,
                                         float[] color) {

        // Same grid as buildHorizontal, laid out in x and y at z = PZ; one plane gives a 2x2
        // vertex grid.
        if (numberOfPlanes < 1) {
            LOGGER.warn("Plane count should be '1' at last; Set plane count to '1'!");
            numberOfPlanes = 2;
        } else {
            numberOfPlanes++;
        }

        if (texDisplaceFactor == 0) {
            LOGGER.warn("Texture factor should NOT be '0.0' at last; Set texture factor to '1.0'!");
            texDisplaceFactor = 1;
        }

        double deltaX = bounds[2] - bounds[0];
        double deltaY = bounds[3] - bounds[1];
        double tmpDeltaX = deltaX / (numberOfPlanes - 1);
        double tmpDeltaY = deltaY / (numberOfPlanes - 1);

        int vertexNumber = numberOfPlanes * numberOfPlanes;
        float vertexCoordinates[] = new float[vertexNumber * 3];
        float textureCoordinates[] = new float[vertexNumber * 2];

        double s = 0.0, t = 0.0;
        double texDisplaceStep = 1.0 / (numberOfPlanes - 1) * texDisplaceFactor;

        // set vertex and texture coordinates
        for (int i = 0; i < numberOfPlanes; i++) {
            s = 0.0;
            for (int k = 0; k < numberOfPlanes; k++) {
                // s grows along y (k) and t along x (i), with s restarting on each outer pass.
                int ind = i * numberOfPlanes + k;
                vertexCoordinates[3 * ind + 0] = (float) (i * tmpDeltaX + bounds[0]); // x
                vertexCoordinates[3 * ind + 1] = (float) (k * tmpDeltaY + bounds[1]); // y
                vertexCoordinates[3 * ind + 2] = PZ; // z
                textureCoordinates[2 * ind] = Double.valueOf(s).floatValue();
                textureCoordinates[2 * ind + 1] = Double.valueOf(t).floatValue();
                s += texDisplaceStep;
            }
            t += texDisplaceStep;
        }

        int indexNumber = 6 * (numberOfPlanes - 1) * (numberOfPlanes - 1);
        int indexCoordinates[] = new int[indexNumber];
        int vertexIndex = 0;
        int cellIndex = 0;

        for (int i = 0; i < numberOfPlanes - 1; i++) {
            for (int k = 0; k < numberOfPlanes - 1; k++) {
                // Same two triangles per cell as buildHorizontal.
                cellIndex = i * numberOfPlanes + k;
                indexCoordinates[vertexIndex] = cellIndex + 0;
                indexCoordinates[vertexIndex + 1] = cellIndex + 1;
                indexCoordinates[vertexIndex + 2] = cellIndex + numberOfPlanes;
                indexCoordinates[vertexIndex + 3] = cellIndex + 1;
                indexCoordinates[vertexIndex + 4] = cellIndex + numberOfPlanes + 1;
                indexCoordinates[vertexIndex + 5] = cellIndex + numberOfPlanes;
                vertexIndex += 6;
            }
        }

        // fill and return triangle data
        IndexedTriangleArray aviatrixGeometryData = new IndexedTriangleArray();
        aviatrixGeometryData.setValidVertexCount(vertexCoordinates.length);
        aviatrixGeometryData.setVertices(3, vertexCoordinates);
        aviatrixGeometryData.setIndices(indexCoordinates, indexCoordinates.length);

        // Same color rules as buildHorizontal: under 3 values sets no color, and a length
        // divisible by both 3 and 4 is taken as RGB.
        if (color != null && color.length > 2) {
            if (color.length == 3) { // only one color without alpha value
                aviatrixGeometryData.setSingleColor(false, color);
            } else if (color.length == 4) { // only one color with alpha value
                aviatrixGeometryData.setSingleColor(true, color);
            } else if (color.length % 3 == 0) { // color list without alpha value
                aviatrixGeometryData.setColors(false, color);
            } else if (color.length % 4 == 0) { // color list with alpha value
                aviatrixGeometryData.setColors(true, color);
            }
        }

        aviatrixGeometryData.setTextureCoordinates(new int[] {2}, new float[][] {textureCoordinates});

        return aviatrixGeometryData;

    }

}
