package com.melrelia.causetree.element.factory.provider.test;

import static com.melrelia.causetree.element.factory.provider.test.Scenes.*;

import com.jogamp.newt.event.MouseEvent;
import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;
import com.melrelia.causetree.element.factory.provider.group3d.Group3DElement;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.common.utils.ElementPath;

import java.util.Arrays;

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
			Group3DElement scene = element(tree, "picktest/render/branch/scene");
			await("scene live", () -> canvas.isActive() && scene.getGroup().isLive());
			// the camera stands 5 units in front of the box
			send(canvas, "matrix-event", "matrix", new Double[] { 1d, 0d, 0d, 0d, 0d, 1d, 0d, 0d, 0d, 0d, 1d, 5d, 0d, 0d, 0d, 1d });
			NavigationTest.mouse(canvas.getWindowObject(), MouseEvent.EVENT_MOUSE_PRESSED, 10, 20, MouseEvent.BUTTON1);
			await("pick event", () -> listener.last("pick-event") != null);
			ElementPath[] paths = (ElementPath[]) listener.last("pick-event").getValueBundle().getValue(new com.melrelia.valuebundle.core.VName("element-path"));
			Assert.assertTrue(Arrays.toString(paths), Arrays.asList(paths).contains(new ElementPath("picktest/render/branch/scene/box")));
		} finally {
			listener.close();
			delete("picktest");
		}
	}
}
