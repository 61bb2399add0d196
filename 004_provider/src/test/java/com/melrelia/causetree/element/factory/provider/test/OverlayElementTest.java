package com.melrelia.causetree.element.factory.provider.test;

import static com.melrelia.causetree.element.factory.provider.test.Scenes.*;

import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;
import com.melrelia.causetree.element.factory.provider.canvas.NewtCanvas;
import com.melrelia.causetree.element.factory.provider.overlay.OverlayElement;
import com.melrelia.causetree.element.factory.provider.overlay.Text2DOverlay;
import com.melrelia.causetree.element.tree.api.Tree;

import java.awt.Font;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * The overlays of a data file are shown in their own layer on the canvas, a text in the font of
 * the data file; the text-command sets a text; the canvas forwards its mouse and key events: a
 * click on the text switches its cursor (reported by text-events) and a key typed while it is on
 * is added to the text.
 */
public class OverlayElementTest {

	@Test
	public void overlaysTextCommandAndForwardedMouseAndKeyEvents() throws Exception {
		Tree tree = build("scene2", "overlay.ctr");
		Listener probe = new Listener("element:/s2-probe");
		try {
			OverlayElement hud = element(tree, "s2-overlay/render/hud");
			CanvasElement canvas = element(tree, "s2-overlay/render/canvas");
			await("overlay layer shown", () -> hud.getLayer().isLive());
			Assert.assertEquals(new Font("serif", Font.BOLD, 1).getFontName(),
					((Text2DOverlay) ((Map<?, ?>) field(OverlayElement.class, hud, "overlayMap")).get("label")).getInteractiveText2D().getFontName());

			deliver(hud, "text-command", "text-name", "label", "text", new String[] { "go" });
			// one click: the text-event may come later, and a second click would turn the cursor off again
			canvas.generateMouseEvent(0, new Integer[] { 2, 2 }, (short) 1, 0, NewtCanvas.MOUSE_PRESSED, (short) 1, 0L, NewtCanvas.SOURCE);
			await("click on the text", () -> !probe.messages.isEmpty());
			Assert.assertEquals(true, value(probe.messages.get(0), "active-text"));
			canvas.generateKeyEvent((int) 'A', 65, 0, NewtCanvas.KEY_PRESSED, 0, NewtCanvas.SOURCE);
			canvas.generateMouseEvent(0, new Integer[] { 2, 2 }, (short) 1, 0, NewtCanvas.MOUSE_PRESSED, (short) 1, 0L, NewtCanvas.SOURCE);
			await("second click", () -> probe.messages.size() > 1);
			Assert.assertEquals(false, value(probe.messages.get(1), "active-text"));
			Assert.assertEquals("goA", String.join("", (String[]) value(probe.messages.get(1), "text")).replace("_", ""));
		} finally {
			probe.close();
			delete("s2-overlay");
		}
	}
}
