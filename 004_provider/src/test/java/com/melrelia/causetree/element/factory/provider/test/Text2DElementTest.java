package com.melrelia.causetree.element.factory.provider.test;

import static com.melrelia.causetree.element.factory.provider.test.Scenes.*;

import com.melrelia.causetree.element.factory.provider.shape3d.Shape3DElement;
import com.melrelia.causetree.element.factory.provider.text2d.Text2DElement;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.message.api.Message;

import org.j3d.aviatrix3d.Shape3D;
import org.j3d.renderer.aviatrix3d.geom.Text2D;
import org.junit.Assert;
import org.junit.Test;

/**
 * A text2d gives its text to its shape; the text and change commands edit the text, the cursor
 * command switches the cursor and reports the text in a text-event, and the font message builds
 * a new text the shape shows.
 */
public class Text2DElementTest {

	@Test
	public void textFontCursorAndChangeCommands() throws Exception {
		Tree tree = build("scene2", "text2d.ctr");
		Listener probe = new Listener("element:/s2-probe");
		try {
			Text2DElement text = element(tree, "s2-text2d/shape/text");
			Shape3D shape = (Shape3D) ((Shape3DElement) element(tree, "s2-text2d/shape")).getNode();
			Assert.assertSame(text.getText2D(), shape.getGeometry());

			deliver(text, "text-command", "text", new String[] { "abc" });
			deliver(text, "text-change-command", "add-text", "de", "remove-text", 1);
			deliver(text, "text-cursor-command", "cursor-activable", true, "cursor-active", true, "cursor-frequenz", 2f);
			deliver(text, "text-cursor-command", "cursor-activable", true, "cursor-active", false, "cursor-frequenz", 2f);
			Assert.assertEquals("text events", 2, probe.messages.size());
			Message event = probe.messages.get(0);
			Assert.assertEquals(true, value(event, "active-text"));
			Assert.assertEquals("abde", String.join("", (String[]) value(event, "text")).replace("_", ""));

			Text2D old = text.getText2D();
			deliver(text, "text-font-message", "font-name", "serif", "flatness", 0.02);
			Assert.assertNotSame("new text", old, text.getText2D());
			Assert.assertSame("shown", text.getText2D(), shape.getGeometry());
		} finally {
			probe.close();
			delete("s2-text2d");
		}
	}
}
