package com.melrelia.causetree.element.factory.provider.geometry;

import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.LineArray;
import org.j3d.aviatrix3d.Shape3D;

/**
 * Unit axes X (red), Y (green) and Z (blue) from the origin. The line geometry is shared; every
 * call of {@link #getGroup()} gives a new group, because a node can have only one parent.
 */
public class ReferenceAxes {

	private final LineArray axes = new LineArray();

	public ReferenceAxes() {
		axes.setVertices(LineArray.COORDINATE_3, new float[] {
				0, 0, 0, 1, 0, 0,
				0, 0, 0, 0, 1, 0,
				0, 0, 0, 0, 0, 1 }, 6);
		axes.setColors(false, new float[] {
				1, 0, 0, 1, 0, 0,
				0, 1, 0, 0, 1, 0,
				0, 0, 1, 0, 0, 1 });
	}

	public Group getGroup() {
		Shape3D shape = new Shape3D();
		shape.setGeometry(axes);
		// never picked, so a pick through a transform's origin names the shape there
		shape.setPickMask(0);
		Group group = new Group();
		group.addChild(shape);
		return group;
	}

}
