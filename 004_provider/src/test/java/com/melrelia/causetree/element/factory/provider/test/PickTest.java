package com.melrelia.causetree.element.factory.provider.test;

import static com.melrelia.causetree.element.factory.provider.test.Scenes.*;

import com.jogamp.newt.event.MouseEvent;
import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;
import com.melrelia.causetree.element.factory.provider.transform.TransformElement;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.common.utils.ElementPath;

import java.util.Arrays;

import org.j3d.maths.vector.Matrix4d;
import org.junit.Assert;
import org.junit.Test;

/** A click on the canvas sends a pick ray; the picker reports the shape the ray hits. */
public class PickTest {

	@Test
	public void aClickPicksTheBoxUnderTheCrossHair() throws Exception {
		Listener listener = new Listener("element:/picktest/listener");
		try {
			Tree tree = build("pick.ctr");
			CanvasElement canvas = element(tree, "picktest/render/canvas");
			TransformElement transform = element(tree, "picktest/render/branch/scene/box-transform");
			Matrix4d box = new Matrix4d();
			await("box moved to x=2 in the live scene", () -> {
				transform.getTransformGroup().getTransform(box);
				return canvas.isActive() && box.m03 == 2;
			});
			// the camera stands far from the origin, 400 units in front of the box: the ray runs
			// through the box's centre, where the transformer's reference axes start
			send(canvas, "matrix-event", "matrix", new Double[] { 1d, 0d, 0d, 2d, 0d, 1d, 0d, 0d, 0d, 0d, 1d, 400d, 0d, 0d, 0d, 1d });
			NavigationTest.mouse(canvas.getWindowObject(), MouseEvent.EVENT_MOUSE_PRESSED, 10, 20, MouseEvent.BUTTON1);
			await("pick event", () -> listener.last("pick-event") != null);
			ElementPath[] paths = (ElementPath[]) listener.last("pick-event").getValueBundle().getValue(new com.melrelia.valuebundle.core.VName("element-path"));
			Assert.assertTrue(Arrays.toString(paths), Arrays.asList(paths).contains(new ElementPath("picktest/render/branch/scene/box-transform/box")));
		} finally {
			listener.close();
			delete("picktest");
		}
	}
}
