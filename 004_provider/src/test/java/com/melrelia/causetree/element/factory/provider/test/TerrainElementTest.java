package com.melrelia.causetree.element.factory.provider.test;

import static com.melrelia.causetree.element.factory.provider.test.Scenes.*;

import com.melrelia.causetree.element.factory.provider.terrain.TerrainElement;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.message.api.Message;

import org.junit.Assert;
import org.junit.Test;

/**
 * A terrain from a height map (a raised block at 2..3 in a flat map) answers altitude, uphill and
 * terrain-following requests; the camera's matrix-command moves its view position.
 */
public class TerrainElementTest {

	@Test
	public void terrainFromHeightMapAnswersItsRequests() throws Exception {
		Tree tree = build("scene2", "terrain.ctr");
		try {
			TerrainElement terrain = element(tree, "s2-terrain/render/branch/group/terrain");
			Assert.assertNotNull("terrain", terrain.getTerrain());

			Message altitude = deliver(terrain, "altitude-request", "positions", new Float[] { 2.5f, 2.5f, 5.5f, 5.5f });
			Float[] altitudes = (Float[]) value(altitude, "altitudes");
			Assert.assertTrue("block above the plain", altitudes[0] > altitudes[1] + 30);

			Message uphill = deliver(terrain, "altitude-uphill-factor-request", "positions", new Float[] { 2.5f, 2.5f });
			Assert.assertEquals(altitudes[0], ((Float[]) value(uphill, "altitudes"))[0], 0.001f);
			Assert.assertNotNull("uphill factors", value(uphill, "uphill-factors"));

			deliver(terrain, "matrix-command", "matrix", new Double[] { 1.0, 0.0, 0.0, 10.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 10.0, 0.0, 0.0, 0.0, 1.0 });
			Assert.assertEquals("viewed from", 10.0, terrain.getTerrain().getViewPosition()[2], 0);
			Message following = deliver(terrain, "terrain-following-request", "start-position", new Double[] { 5.5, 0.0, 5.5 },
					"step-position", new Double[] { 5.5, 0.0, 5.4 }, "eye-height", 2f, "uphill-grade-factor", 1f);
			Double[] step = (Double[]) value(following, "real-step-position");
			Assert.assertEquals("on the plain at eye height", altitudes[1] + 2, step[1], 0.01);

			// a height map file that is missing gives no elevation, as a raw file and as an image
			Assert.assertNull(((TerrainElement) element(tree, "s2-terrain/render/branch/group/missing-raw")).getElevation());
			Assert.assertNull(((TerrainElement) element(tree, "s2-terrain/render/branch/group/missing-image")).getElevation());
		} finally {
			delete("s2-terrain");
		}
	}
}
