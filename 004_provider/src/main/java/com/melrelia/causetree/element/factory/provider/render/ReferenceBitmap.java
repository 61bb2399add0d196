/*
 * Builds a separate render layer that shows an image from the project folder stretched over a quad
 * in front of a viewpoint of its own. getLayer reads the image through the factory's system
 * service, copies it into an RGB image with power-of-two sides, uses that as the texture of a
 * four-vertex quad, and wraps quad and viewpoint into a scene, viewport and layer. Each call reads
 * the file again and returns a new layer.
 */
package com.melrelia.causetree.element.factory.provider.render;

import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.overlay.OverlayUtilities;
import com.melrelia.causetree.element.factory.provider.utils.TextureComponentManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.j3d.aviatrix3d.Appearance;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.QuadArray;
import org.j3d.aviatrix3d.Shape3D;
import org.j3d.aviatrix3d.SimpleLayer;
import org.j3d.aviatrix3d.SimpleScene;
import org.j3d.aviatrix3d.SimpleViewport;
import org.j3d.aviatrix3d.Texture2D;
import org.j3d.aviatrix3d.TextureSource;
import org.j3d.aviatrix3d.TextureUnit;
import org.j3d.aviatrix3d.Viewpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ReferenceBitmap} shows the project's image "reference.png" on a quad in front of the
 * viewpoint, to compare the rendered output with; null if the image cannot be read.
 */
public class ReferenceBitmap implements ReferenceLayer {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReferenceBitmap.class);
	private static final String IMAGE = "reference.png";

	private final ElementFactoryImpl factory;

	public ReferenceBitmap(ElementFactoryImpl factory) {
		this.factory = factory;
	}

	@Override
	public SimpleLayer getLayer() {
		BufferedImage image;
		// try-with-resources closes the stream; any failure, such as a missing file, is logged and
		// gives null.
		try (InputStream stream = factory.systemService.getInputStreamFromProjectHome(Paths.get(IMAGE))) {
			image = ImageIO.read(stream);
		} catch (Exception ex) {
			LOGGER.error("cannot read reference bitmap '" + IMAGE + "'", ex);
			return null;
		}
		// ImageIO.read gives null when no installed reader knows the format.
		if (image == null) {
			LOGGER.error("reference bitmap '" + IMAGE + "' has no known image format");
			return null;
		}
		// scaled into an RGB image with power of two sides
		BufferedImage textureImage = OverlayUtilities.createBufferedImage(new Dimension(
				OverlayUtilities.smallestPower(image.getWidth()), OverlayUtilities.smallestPower(image.getHeight())), false);
		// drawImage with the target size stretches rather than pads, e.g. a 300x200 picture fills
		// a 512x256 texture, so texture coordinates 0 to 1 cover the whole picture.
		textureImage.getGraphics().drawImage(image, 0, 0, textureImage.getWidth(), textureImage.getHeight(), null);

		Texture2D texture = new Texture2D();
		texture.setSources(0, 2, new TextureSource[] {
				TextureComponentManager.getInstance().buildTextureComponentFromImage(IMAGE, textureImage) }, 1);
		TextureUnit textureUnit = new TextureUnit();
		textureUnit.setTexture(texture);
		Appearance appearance = new Appearance();
		appearance.setTextureUnits(new TextureUnit[] { textureUnit }, 1);

		// fills most of the default view at one unit distance
		QuadArray quad = new QuadArray();
		quad.setValidVertexCount(4);
		// The quad lies at z = -1 and is 0.8 wide and 0.6 high, centered on the view axis.
		quad.setVertices(QuadArray.COORDINATE_3, new float[] {
				-0.4f, -0.3f, -1, 0.4f, -0.3f, -1, 0.4f, 0.3f, -1, -0.4f, 0.3f, -1 });
		// Two texture components per vertex, with corners in the same order as the vertices, so
		// the texture covers the quad exactly once.
		quad.setTextureCoordinates(new int[] { 2 }, new float[][] { { 0, 0, 1, 0, 1, 1, 0, 1 } });
		Shape3D shape = new Shape3D();
		shape.setGeometry(quad);
		shape.setAppearance(appearance);

		// The viewpoint sits in the same group at its default place, so the quad at z = -1 lies in
		// front of it.
		Viewpoint viewpoint = new Viewpoint();
		Group group = new Group();
		group.addChild(viewpoint);
		group.addChild(shape);
		SimpleScene scene = new SimpleScene();
		scene.setRenderedGeometry(group);
		scene.setActiveView(viewpoint);
		SimpleViewport view = new SimpleViewport();
		// The viewport takes the original image size in pixels, not the power-of-two texture size.
		view.setDimensions(0, 0, image.getWidth(), image.getHeight());
		view.setScene(scene);
		SimpleLayer layer = new SimpleLayer();
		layer.setViewport(view);
		return layer;
	}

}
