/*
 * Derives and displays axis-aligned bounds for Aviatrix3D geometry. buildBoundingBox scans a
 * VertexGeometry's coordinates for the lowest and highest value on each axis and returns them as a
 * BoundingBox, or null when there are no valid vertices. buildBoundsHelpLinesShape turns any
 * BoundingBox's extents into a wireframe Shape3D made of its twelve edges, and logBounds writes a
 * volume's center and extents to the log. The methods share only the static logger, so they can be
 * called in any order.
 */
package com.melrelia.causetree.element.factory.provider.geometry;

import java.util.Arrays;

import org.j3d.aviatrix3d.Appearance;
import org.j3d.aviatrix3d.BoundingBox;
import org.j3d.aviatrix3d.LineArray;
import org.j3d.aviatrix3d.LineAttributes;
import org.j3d.aviatrix3d.Material;
import org.j3d.aviatrix3d.Shape3D;
import org.j3d.aviatrix3d.VertexGeometry;
import org.j3d.aviatrix3d.rendering.BoundingVolume;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoundingBoxHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(BoundingBoxHelper.class);

    public static Shape3D buildBoundsHelpLinesShape(BoundingBox bounds, float lineWidth) {
        LineArray box = new LineArray();
        float[] min = new float[3];
        float[] max = new float[3];
        bounds.getExtents(min, max);

        // Segments are listed as start/end pairs. The first three leave the min corner along z, y
        // and x, three others end at the max corner, and the rest join the remaining corners. For
        // extents (0,0,0) to (1,2,3) the first segment runs from (0,0,0) to (0,0,3).
        float[] vertices = {
                min[0], min[1], min[2], min[0], min[1], max[2],
                min[0], min[1], min[2], min[0], max[1], min[2],
                min[0], min[1], min[2], max[0], min[1], min[2],
                min[0], min[1], max[2], max[0], min[1], max[2],
                min[0], min[1], max[2], min[0], max[1], max[2],
                min[0], max[1], min[2], max[0], max[1], min[2],
                min[0], max[1], min[2], min[0], max[1], max[2],
                min[0], max[1], max[2], max[0], max[1], max[2],
                max[0], min[1], min[2], max[0], min[1], max[2],
                max[0], min[1], min[2], max[0], max[1], min[2],
                max[0], min[1], max[2], max[0], max[1], max[2],
                max[0], max[1], min[2], max[0], max[1], max[2]};
        // 24 is the vertex count, twelve segments of two endpoints each, and it must match the 72
        // floats above.
        box.setVertices(LineArray.COORDINATE_3, vertices, 24);

        // A new Material, LineAttributes and Appearance are created on each call, so each returned
        // shape shares no appearance objects with earlier ones.
        Material boxMat = new Material();
        boxMat.setAmbientColor(new float[] { 0.5f, 0.5f, 0.5f });
        boxMat.setShininess(1);

        Appearance boxApp = new Appearance();
        boxApp.setMaterial(boxMat);
        LineAttributes attr = new LineAttributes();
        attr.setLineWidth(lineWidth);
        boxApp.setLineAttributes(attr);

        Shape3D boxShape = new Shape3D();
        boxShape.setGeometry(box);
        boxShape.setAppearance(boxApp);

        return boxShape;
    }

    /**
     * Writes two info lines prefixed by message: first the volume's center, then the two arrays
     * filled by getExtents, logged in that order as extents1 and extents2.
     */
    public static void logBounds(String message, BoundingVolume bounds) {
        float[] center = new float[3];
        bounds.getCenter(center);

        LOGGER.info(message + " bounds center:" + Arrays.toString(center));

        float[] extents1 = new float[3];
        float[] extents2 = new float[3];
        bounds.getExtents(extents1, extents2);
        LOGGER.info(message + " bounds extents1:" + Arrays.toString(extents1) + ", extents2:" + Arrays.toString(extents2));
    }

    /**
     * Returns the axis-aligned box of the valid vertices, or null when there are none, so callers
     * must handle null.
     */
    public static BoundingBox buildBoundingBox(VertexGeometry vertexGeometry) {
        // Only the low three bits of the vertex type are compared with the COORDINATE_ constants
        // in the switch below.
        final int COORDINATE_MASK = 0x0007;

        // The array is sized for four floats per vertex, the largest stride handled below, so the
        // copy fits whichever format the geometry uses.
        float[] coordinates = new float[vertexGeometry.getValidVertexCount() * 4];
        vertexGeometry.getVertices(coordinates);
        int numRequiredCoords = vertexGeometry.getValidVertexCount();
        int vertexFormat = vertexGeometry.getVertexType();

        // With no valid vertices there is no first vertex to seed the scan, so null is returned
        // before coordinates[0] is read.
        if (numRequiredCoords == 0) {
            return null;
        }

        float min_x;
        float max_x;
        float min_y;
        float max_y;
        // z stays 0 for two-component vertices and for a type matching none of the cases, which
        // gives a flat box in the z = 0 plane.
        float min_z = 0;
        float max_z = 0;

        // The extremes start at the first vertex, so each loop below begins at the second vertex,
        // i = 1.
        min_x = coordinates[0];
        min_y = coordinates[1];

        max_x = coordinates[0];
        max_y = coordinates[1];

        // the stride between vertices follows the number of components per vertex
        switch (vertexFormat & COORDINATE_MASK) {
            // Two floats per vertex: cnt indexes the x of vertex i and cnt + 1 its y.
            case VertexGeometry.COORDINATE_2: {
                int cnt = 2;

                for (int i = 1; i < numRequiredCoords; i++) {
                    if (coordinates[cnt] < min_x) {
                        min_x = coordinates[cnt];
                    }
                    if (coordinates[cnt] > max_x) {
                        max_x = coordinates[cnt];
                    }

                    if (coordinates[cnt + 1] < min_y) {
                        min_y = coordinates[cnt + 1];
                    }
                    if (coordinates[cnt + 1] > max_y) {
                        max_y = coordinates[cnt + 1];
                    }
                    cnt += 2;
                }
            }
            break;

            // Example: vertices (0,0,0) and (2,-1,5) seed min = max = (0,0,0). At cnt = 3 the
            // second vertex raises max x to 2, lowers min y to -1 and raises max z to 5, giving
            // the box (0,-1,0) to (2,0,5).
            case VertexGeometry.COORDINATE_3: {
                min_z = coordinates[2];
                max_z = coordinates[2];
                int cnt = 3;

                for (int i = 1; i < numRequiredCoords; i++) {
                    if (coordinates[cnt] < min_x) {
                        min_x = coordinates[cnt];
                    }
                    if (coordinates[cnt] > max_x) {
                        max_x = coordinates[cnt];
                    }

                    if (coordinates[cnt + 1] < min_y) {
                        min_y = coordinates[cnt + 1];
                    }
                    if (coordinates[cnt + 1] > max_y) {
                        max_y = coordinates[cnt + 1];
                    }

                    if (coordinates[cnt + 2] < min_z) {
                        min_z = coordinates[cnt + 2];
                    }
                    if (coordinates[cnt + 2] > max_z) {
                        max_z = coordinates[cnt + 2];
                    }

                    cnt += 3;
                }
            }
            break;

            // Four floats per vertex: only x, y and z are compared, and the stride of 4 skips the
            // fourth float of each vertex.
            case VertexGeometry.COORDINATE_4: {
                min_z = coordinates[2];
                max_z = coordinates[2];
                int cnt = 4;

                for (int i = 1; i < numRequiredCoords; i++) {
                    if (coordinates[cnt] < min_x) {
                        min_x = coordinates[cnt];
                    }
                    if (coordinates[cnt] > max_x) {
                        max_x = coordinates[cnt];
                    }

                    if (coordinates[cnt + 1] < min_y) {
                        min_y = coordinates[cnt + 1];
                    }
                    if (coordinates[cnt + 1] > max_y) {
                        max_y = coordinates[cnt + 1];
                    }

                    if (coordinates[cnt + 2] < min_z) {
                        min_z = coordinates[cnt + 2];
                    }
                    if (coordinates[cnt + 2] > max_z) {
                        max_z = coordinates[cnt + 2];
                    }

                    cnt += 4;
                }
            }
            break;
        }

        // The box is built from the running extremes, so a single vertex yields a box of zero size
        // at that point.
        BoundingBox bbox = new BoundingBox();
        bbox.setMinimum(min_x, min_y, min_z);
        bbox.setMaximum(max_x, max_y, max_z);
        return bbox;
    }
}
