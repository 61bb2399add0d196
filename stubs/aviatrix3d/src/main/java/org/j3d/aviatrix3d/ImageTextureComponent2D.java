// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

import java.awt.image.RenderedImage;

public class ImageTextureComponent2D extends TextureComponent2D {
	private final RenderedImage image;

	public ImageTextureComponent2D(int format, int width, int height, RenderedImage image) {
		super(format, width, height);
		this.image = image;
	}
}
