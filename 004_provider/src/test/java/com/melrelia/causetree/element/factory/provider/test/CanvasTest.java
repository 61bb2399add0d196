/*
 * Builds the canvas.ctr test tree with the Scenes helpers and follows one canvas window through
 * its life. It checks title and bounds, graphic info posted on the system event bus, a second
 * render layer, the spacing of frames, full screen on command, and deactivation when the window is
 * destroyed. A receiver registered first collects the "graphicinfo" events; the receiver and the
 * test tree are both removed in finally.
 */
package com.melrelia.causetree.element.factory.provider.test;

import static com.melrelia.causetree.element.factory.provider.test.Scenes.*;

import com.jogamp.newt.opengl.GLWindow;
import com.melrelia.causetree.element.factory.provider.branch3d.Branch3DElement;
import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;
import com.melrelia.causetree.element.factory.provider.render.Render;
import com.melrelia.causetree.element.factory.provider.render.RenderElement;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.system.eventbus.api.SystemEventbusService;
import com.melrelia.system.eventbus.api.SystemReceiver;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.Layer;
import org.junit.Assert;
import org.junit.Test;

/**
 * The canvas window follows the canvas values and commands; closing it deactivates the canvas. The
 * render values add the reference layer and set the minimum frame interval.
 */
public class CanvasTest {

	@Test
	public void windowFollowsTheValuesAndClosingDeactivatesTheCanvas() throws Exception {
		Properties info = new Properties();
		// Copies the properties of each "graphicinfo" event into info, which the test thread reads
		// later.
		SystemReceiver receiver = new SystemReceiver() {
			public Properties receiveSystemEvent(String topic, Properties properties) {
				info.putAll(properties);
				return null;
			}

			public Collection<String> getTopics() {
				return Collections.singleton("graphicinfo");
			}
		};
		// Registered before the tree is built, so the event sent after start is not missed.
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
			// The expected x, y, width and height are 40, 50, 320 and 240.
			Assert.assertArrayEquals(new int[] { 40, 50, 320, 240 }, new int[] { window.getX(), window.getY(), window.getWidth(), window.getHeight() });
			await("graphic info posted", () -> info.getProperty("graphicinfo", "").contains("GL Version"));

			// Reads the private fields render and layerList by reflection to get the render's live
			// layer list.
			List<?> layers = (List<?>) field(Render.class, field(RenderElement.class, render, "render"), "layerList");
			// Index 0 is the branch layer and index 1 is the reference layer added by the render
			// values.
			await("reference layer after the branch", () -> layers.size() == 2 && ((Layer) layers.get(1)).isLive());
			// The observer adds from the render side while this thread reads, so a copy-on-write
			// list avoids concurrent modification.
			List<Long> frames = new CopyOnWriteArrayList<>();
			render.addApplicationUpdateObserver(Collections.singletonMap("frames", new ApplicationUpdateObserver() {
				public void updateSceneGraph() {
					frames.add(System.nanoTime());
				}

				public void appShutdown() {
				}
			}));
			await("frames", () -> frames.size() > 5);
			// 38_000_000 ns is 38 ms, a 2 ms margin under the 40 ms minimum frame interval.
			for (int i = 1; i < frames.size(); i++)
				Assert.assertTrue("40 ms from frame to frame", frames.get(i) - frames.get(i - 1) > 38_000_000L);

			// The same dimension is sent with full-screen true, and only a width above the earlier
			// 320 is expected.
			send(canvas, "canvas-command", "dimension", new Integer[] { 60, 70, 200, 100 }, "full-screen", true);
			await("full screen", () -> window.isFullscreen() && window.getWidth() > 320);
			// Only leaving full screen is checked here, not the sent bounds.
			send(canvas, "canvas-command", "dimension", new Integer[] { 60, 70, 200, 100 }, "full-screen", false);
			await("window again", () -> !window.isFullscreen());

			// Destroying the window stands for the user closing it.
			window.destroy();
			await("closed window deactivates canvas and render loop", () -> !canvas.isActive() && !render.isRendererEnabled());
		} finally {
			service(SystemEventbusService.class).unregisterReceiver(receiver);
			delete("canvastest");
		}
	}
}
