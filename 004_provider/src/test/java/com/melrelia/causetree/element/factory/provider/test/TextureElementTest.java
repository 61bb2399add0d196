package com.melrelia.causetree.element.factory.provider.test;

import static com.melrelia.causetree.element.factory.provider.test.Scenes.*;

import com.melrelia.causetree.element.factory.provider.texture.TextureElement;
import com.melrelia.causetree.element.factory.provider.texture.TextureUnitBuilder;
import com.melrelia.causetree.element.tree.api.Tree;

import java.net.URI;

import org.j3d.aviatrix3d.TextureUnit;
import org.junit.Assert;
import org.junit.Test;

/**
 * A texture is built from its configured image file; the texturefiles-command replaces the files,
 * records them as the texture's configuration and builds a new texture unit from them.
 */
public class TextureElementTest {

	@Test
	public void textureFromImageFileAndTexturefilesCommand() throws Exception {
		Tree tree = build("scene2", "texture.ctr");
		try {
			TextureElement texture = element(tree, "s2-texture/shape/appearance/texture");
			TextureUnit unit = texture.getTextureUnit();
			Assert.assertNotNull("texture unit", unit);
			Assert.assertTrue(texture.getImageDescriptionArray()[0].getPath().endsWith("images/red2.png"));

			URI[] files = { new URI("images/blue4.png") };
			deliver(texture, "texturefiles-command", "texture-file", files, "bump-map", false, "mip-map", true,
					"opacity-map", false);
			Assert.assertNotSame("new texture unit", unit, texture.getTextureUnit());
			Assert.assertTrue(texture.getImageDescriptionArray()[0].getPath().endsWith("images/blue4.png"));
			Assert.assertTrue("mip-map", texture.getTextureDataDescription().isMipMap());
			Assert.assertArrayEquals(files, (URI[]) texture.getConfigHandler().getValue(TextureElement.TEXTURE, TextureElement.TEXTURE_FILE));

			// the first file again, now as a bump map: built as one, not the plain image loaded first
			deliver(texture, "texturefiles-command", "texture-file", new URI[] { new URI("images/red2.png") }, "bump-map", true,
					"mip-map", false, "opacity-map", false);
			TextureUnitBuilder builder = (TextureUnitBuilder) field(TextureElement.class, texture, "textureUnitBuilder");
			Assert.assertTrue(String.valueOf(builder.getTextureSources()[0].getUserData()).contains("isBumpMap=true"));
		} finally {
			delete("s2-texture");
		}
	}
}
