/*
 * Builds canvas trees and feeds synthetic NEWT key and mouse events into the canvas window's
 * queue, then polls the results, because they are handled on other threads. With navigation on,
 * 'w' moves the camera matrix, 'i' pitches it, horizontal mouse moves yaw it, and key 27
 * deactivates the whole tree. Without navigation, the canvas forwards key and mouse input as
 * key-event and mouse-event messages, which a Listener on the event bus collects.
 */
package com.melrelia.causetree.element.factory.provider.test;

import static com.melrelia.causetree.element.factory.provider.test.Scenes.*;

import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.opengl.GLWindow;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;
import com.melrelia.causetree.element.factory.provider.matrix.MatrixElement;
import com.melrelia.causetree.element.tree.api.Tree;

import org.junit.Assert;
import org.junit.Test;

/** The canvas's fps navigation turns keys and mouse moves into camera matrices, by the default key map where the canvas names none. */
public class NavigationTest {

	/**
	 * The upper-case character serves as both key code and key symbol, and the character itself as
	 * the key char; the event is queued without waiting for its dispatch.
	 */
	static void key(GLWindow window, char c, boolean pressed) {
		window.enqueueEvent(false, KeyEvent.create(pressed ? KeyEvent.EVENT_KEY_PRESSED : KeyEvent.EVENT_KEY_RELEASED, window,
				System.currentTimeMillis(), 0, (short) Character.toUpperCase(c), (short) Character.toUpperCase(c), c));
	}

	/**
	 * A single click count with no rotation; passing true makes the call wait until the event has
	 * been dispatched.
	 */
	static void mouse(GLWindow window, short type, int x, int y, short button) {
		window.enqueueEvent(true, new MouseEvent(type, window, System.currentTimeMillis(), 0, x, y, (short) 1, button, new float[3], 1f));
	}

	@Test
	public void keysAndMouseMoveTheCameraAndTheQuitKeyShutsTheTreeDown() throws Exception {
		try {
			Tree tree = build("nav.ctr");
			CanvasElement canvas = element(tree, "navtest/render/canvas");
			MatrixElement camera = element(tree, "navtest/render/branch/camera-transform/camera-matrix");
			GLWindow window = canvas.getWindowObject();
			// Input is sent only once the canvas reports active.
			await("canvas active", canvas::isActive);

			key(window, 'w', true);
			// One forward step on 'w' shows as the camera's z translation m23 = -0.1.
			await("forward", () -> Math.abs(camera.getMatrix().m23 + 0.1) < 1e-6);
			key(window, 'w', false);
			key(window, 'i', true);
			// A non-zero m21 means the camera's y axis has gained a z component, which is a pitch.
			await("looked up", () -> Math.abs(camera.getMatrix().m21) > 0.01);
			key(window, 'i', false);
			for (int x = 100; x <= 200; x += 20)
				mouse(window, MouseEvent.EVENT_MOUSE_MOVED, x, 100, (short) 0);
			// Six moves from x = 100 to 200 at the same y give purely horizontal motion, which
			// appears as yaw in m02.
			await("turned left or right", () -> Math.abs(camera.getMatrix().m02) > 0.01);
			Assert.assertEquals(-0.1, camera.getMatrix().m23, 1e-6);

			Object root = element(tree, "navtest");
			// Character 27 is the escape key.
			key(window, (char) 27, true);
			await("quit shuts the tree down", () -> !((Element) root).isActive() && !canvas.isActive());
			// the shutdown runs on the window's thread: let it end before the tree is deleted
			window.getScreen().getDisplay().getEDTUtil().invoke(true, () -> { });
		} finally {
			delete("navtest");
		}
	}

	@Test
	public void withoutNavigationTheCanvasSendsItsInputAsMessages() throws Exception {
		// The listener is registered before the tree is built, so it can receive the first events.
		Listener listener = new Listener("element:/rawtest/listener");
		try {
			Tree tree = build("raw.ctr");
			CanvasElement canvas = element(tree, "rawtest/render/canvas");
			GLWindow window = canvas.getWindowObject();
			await("canvas active", canvas::isActive);
			key(window, 'w', true);
			mouse(window, MouseEvent.EVENT_MOUSE_PRESSED, 30, 40, MouseEvent.BUTTON1);
			await("key and mouse events", () -> listener.last("key-event") != null && listener.last("mouse-event") != null);
			Assert.assertEquals("key-pressed", listener.last("key-event").getValueBundle().getValue(CanvasElement.TYPE));
			// The char value is the character code as an int, 119 for 'w'.
			Assert.assertEquals((int) 'w', listener.last("key-event").getValueBundle().getValue(CanvasElement.CHAR));
			Assert.assertEquals("mouse-pressed", listener.last("mouse-event").getValueBundle().getValue(CanvasElement.TYPE));
			Assert.assertArrayEquals(new Integer[] { 30, 40 }, (Integer[]) listener.last("mouse-event").getValueBundle().getValue(CanvasElement.POSITION));
		} finally {
			listener.close();
			// Unregisters the listener before the tree is removed.
			delete("rawtest");
		}
	}
}
