/*
 * Builds a self-contained layer for testing the camera position. A viewport shows a simple scene
 * whose root group holds a viewpoint under an identity transform and one colored triangle under a
 * transform moved along -z. Each getLayer call creates new nodes, so returned layers share no
 * scene graph. The viewpoint becomes the scene's active view only after the geometry is attached.
 */
package com.melrelia.causetree.element.factory.provider.render;

import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.Shape3D;
import org.j3d.aviatrix3d.SimpleLayer;
import org.j3d.aviatrix3d.SimpleScene;
import org.j3d.aviatrix3d.SimpleViewport;
import org.j3d.aviatrix3d.TransformGroup;
import org.j3d.aviatrix3d.TriangleArray;
import org.j3d.aviatrix3d.Viewpoint;
import org.j3d.maths.vector.Matrix4d;
import org.j3d.maths.vector.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ReferenceTriangle} reference for the camera position test
 */
public class ReferenceTriangle implements ReferenceLayer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReferenceTriangle.class);
    /**
     * Passed to setDimensions as x, y, width and height. The origin stays 0, 0 from array
     * defaults, and the size is set to 1680 by 1050 in the constructor.
     */
    private int[] dimensions = new int[4];

    public ReferenceTriangle() {
        super();
        dimensions[2] = 1680;
        dimensions[3] = 1050;
    }
    
    @Override
    public SimpleLayer getLayer() {
        SimpleLayer layer = new SimpleLayer();
        SimpleViewport view = new SimpleViewport();
        view.setDimensions(dimensions[0], dimensions[1], dimensions[2], dimensions[3]);
        layer.setViewport(view);

        SimpleScene scene = new SimpleScene();
        view.setScene(scene);

        // get scene graph
        Group group = new Group();
        scene.setRenderedGeometry(group);

        // setup view for activation later
        TransformGroup transformGroupView = new TransformGroup();
        group.addChild(transformGroupView);
        Matrix4d matrixView = new Matrix4d();
        matrixView.setIdentity();
        transformGroupView.setTransform(matrixView);

        Viewpoint viewpoint = new Viewpoint();
        transformGroupView.addChild(viewpoint);

        // create object for testing
        TransformGroup transformGroupShape = new TransformGroup();
        group.addChild(transformGroupShape);
        Matrix4d matrixTriangle = new Matrix4d();
        matrixTriangle.setIdentity();
        Vector3d translationTriangle = new Vector3d();
        translationTriangle.x = 0;
        translationTriangle.y = 0;
        translationTriangle.z = -1;
        // The -1 translation plus the vertices' own z of -1 puts the triangle at z = -2 relative
        // to the viewpoint, which sits at the origin.
        matrixTriangle.setTranslation(translationTriangle);
        LOGGER.info("triangle: " + matrixTriangle.toString());
        transformGroupShape.setTransform(matrixTriangle);

        Shape3D shape = new Shape3D();
        transformGroupShape.addChild(shape);
        TriangleArray geom = new TriangleArray();
        // Three x, y, z vertices forming a right triangle with its corner at the origin and legs
        // of 0.25 along x and y.
        float[] coord = {
                0, 0, -1, 
                0.25f, 0, -1, 
                0, 0.25f, -1
        };
        // All three normals point along +z, toward the viewpoint.
        float[] normal = {
                0, 0, 1,
                0, 0, 1, 
                0, 0, 1
        };
        // One RGB color per vertex: the first vertex blue, the second green, the third red. The
        // false passed to setColors means no alpha component.
        float[] color = { 
                0, 0, 1, 
                0, 1, 0, 
                1, 0, 0 
        };
        // Set total vertices count to 3 as we have data for only 3
        // vertices.
        geom.setValidVertexCount(3);
        geom.setVertices(TriangleArray.COORDINATE_3, coord);
        geom.setNormals(normal);
        geom.setColors(false, color);
        shape.setGeometry(geom);
        scene.setActiveView(viewpoint);
        return layer;
    }
}
