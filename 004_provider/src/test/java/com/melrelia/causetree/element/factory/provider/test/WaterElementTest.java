/*
 * Builds the scene2 tree terrain.ctr and checks the water element under the terrain. Its node must
 * be a group whose parent is the terrain's group, and the group's first child shape must have a
 * flat bounding box from -100 to 100 in x and z at height 0.5.
 */
package com.melrelia.causetree.element.factory.provider.test;

import static com.melrelia.causetree.element.factory.provider.test.Scenes.*;

import com.melrelia.causetree.element.factory.provider.terrain.TerrainElement;
import com.melrelia.causetree.element.factory.provider.water.WaterElement;
import com.melrelia.causetree.element.tree.api.Tree;

import org.j3d.aviatrix3d.BoundingBox;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.Shape3D;
import org.junit.Assert;
import org.junit.Test;

/**
 * A water on a terrain is a shape on its terrain's group, a plane over its location at its
 * height.
 */
public class WaterElementTest {

	@Test
	public void waterFromItsValues() throws Exception {
		Tree tree = build("scene2", "terrain.ctr");
		try {
			TerrainElement terrain = element(tree, "s2-terrain/render/branch/group/terrain");
			WaterElement water = element(tree, "s2-terrain/render/branch/group/terrain/water");
			Group group = (Group) water.getNode();
			Assert.assertSame(terrain.getGroup(), group.getParent());

			// getExtents fills min and max with the box's lower and upper corners. A flat plane
			// gives the same y in both, here 0.5, so the expected array lists x, y, z of min and
			// then of max.
			float[] min = new float[3], max = new float[3];
			((BoundingBox) ((Shape3D) group.getChild(0)).getGeometry().getBounds()).getExtents(min, max);
			Assert.assertArrayEquals(new float[] { -100, 0.5f, -100, 100, 0.5f, 100 }, new float[] { min[0], min[1], min[2], max[0], max[1], max[2] }, 0.001f);
		} finally {
			delete("s2-terrain");
		}
	}
}
