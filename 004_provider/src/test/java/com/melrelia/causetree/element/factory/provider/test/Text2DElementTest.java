package com.melrelia.causetree.element.factory.provider.test;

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
		Tree tree = SceneTwo.tree("text2d.ctr");
		try {
			Text2DElement text = SceneTwo.element(tree, "s2-text2d/shape/text");
			Shape3D shape = (Shape3D) ((Shape3DElement) SceneTwo.element(tree, "s2-text2d/shape")).getNode();
			Assert.assertSame(text.getText2D(), shape.getGeometry());

			SceneTwo.send(text, "text-command", "text", new String[] { "abc" });
			SceneTwo.send(text, "text-change-command", "add-text", "de", "remove-text", 1);
			SceneTwo.send(text, "text-cursor-command", "cursor-activable", true, "cursor-active", true, "cursor-frequenz", 2f);
			SceneTwo.send(text, "text-cursor-command", "cursor-activable", true, "cursor-active", false, "cursor-frequenz", 2f);
			Assert.assertEquals("text events", 2, SceneTwo.probe.messages.size());
			Message event = SceneTwo.probe.messages.get(0);
			Assert.assertEquals(true, SceneTwo.value(event, "active-text"));
			Assert.assertEquals("abde", String.join("", (String[]) SceneTwo.value(event, "text")).replace("_", ""));

			Text2D old = text.getText2D();
			SceneTwo.send(text, "text-font-message", "font-name", "serif", "flatness", 0.02);
			Assert.assertNotSame("new text", old, text.getText2D());
			Assert.assertSame("shown", text.getText2D(), shape.getGeometry());
		} finally {
			SceneTwo.delete(tree);
		}
	}
}
