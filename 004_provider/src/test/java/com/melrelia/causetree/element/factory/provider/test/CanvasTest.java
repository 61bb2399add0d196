package com.melrelia.causetree.element.factory.provider.test;

import static com.melrelia.causetree.element.factory.provider.test.Scenes.*;

import com.jogamp.newt.opengl.GLWindow;
import com.melrelia.causetree.element.factory.provider.branch3d.Branch3DElement;
import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;
import com.melrelia.causetree.element.factory.provider.render.RenderElement;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.system.eventbus.api.SystemEventbusService;
import com.melrelia.system.eventbus.api.SystemReceiver;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

/** The canvas window follows the canvas values and commands; closing it deactivates the canvas. */
public class CanvasTest {

	@Test
	public void windowFollowsTheValuesAndClosingDeactivatesTheCanvas() throws Exception {
		Properties info = new Properties();
		SystemReceiver receiver = new SystemReceiver() {
			public Properties receiveSystemEvent(String topic, Properties properties) {
				info.putAll(properties);
				return null;
			}

			public Collection<String> getTopics() {
				return Collections.singleton("graphicinfo");
			}
		};
		service(SystemEventbusService.class).registerReceiver(receiver);
		try {
			Tree tree = build("canvas.ctr");
			CanvasElement canvas = element(tree, "canvastest/render/canvas");
			RenderElement render = element(tree, "canvastest/render");
			Branch3DElement branch = element(tree, "canvastest/render/branch");
			GLWindow window = canvas.getWindowObject();
			await("render loop shows the branch", () -> render.isRendererEnabled() && branch.getSimpleLayer().isLive());
			await("window shown", window::isVisible);
			Assert.assertEquals("canvas test", window.getTitle());
			Assert.assertArrayEquals(new int[] { 40, 50, 320, 240 }, new int[] { window.getX(), window.getY(), window.getWidth(), window.getHeight() });
			await("graphic info posted", () -> info.getProperty("graphicinfo", "").contains("GL Version"));

			send(canvas, "canvas-command", "dimension", new Integer[] { 60, 70, 200, 100 }, "full-screen", true);
			await("full screen", () -> window.isFullscreen() && window.getWidth() > 320);
			send(canvas, "canvas-command", "dimension", new Integer[] { 60, 70, 200, 100 }, "full-screen", false);
			await("window again", () -> !window.isFullscreen());

			window.destroy();
			await("closed window deactivates canvas and render loop", () -> !canvas.isActive() && !render.isRendererEnabled());
		} finally {
			service(SystemEventbusService.class).unregisterReceiver(receiver);
			delete("canvastest");
		}
	}
}
