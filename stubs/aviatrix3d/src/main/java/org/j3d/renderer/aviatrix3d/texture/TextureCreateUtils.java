// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.renderer.aviatrix3d.texture;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

/** Texture image helpers done with plain Java2D. */
public class TextureCreateUtils {
	/**
	 * Returns val if it is a power of two, else the next power of two above it (scaleUp) or below
	 * it. Values below 1 give 1.
	 */
	public int nearestPowerTwo(int val, boolean scaleUp) {
		if (val <= 1)
			return 1;
		int low = Integer.highestOneBit(val);
		return low == val || !scaleUp ? low : low << 1;
	}

	/** Returns a new BufferedImage of the given size holding img scaled bilinearly. */
	public RenderedImage scaleTexture(RenderedImage img, int width, int height) {
		BufferedImage src = toBufferedImage(img);
		int type = src.getType();
		if (type == BufferedImage.TYPE_CUSTOM)
			type = src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage out = new BufferedImage(width, height, type);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, width, height, null);
		g.dispose();
		return out;
	}

	/**
	 * Turns a height map (pixel brightness) into a tangent-space normal map, RGB = (n + 1) / 2.
	 * Writes into dest if it is given (same size), else into a new RGB image. Edges wrap.
	 */
	public BufferedImage createNormalMap(BufferedImage heights, BufferedImage dest) {
		int w = heights.getWidth(), h = heights.getHeight();
		if (dest == null)
			dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		float[] hm = new float[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int rgb = heights.getRGB(x, y);
				hm[y * w + x] = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 765f;
			}
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				float dx = hm[y * w + (x + 1) % w] - hm[y * w + (x + w - 1) % w];
				float dy = hm[((y + 1) % h) * w + x] - hm[((y + h - 1) % h) * w + x];
				float len = (float) Math.sqrt(dx * dx + dy * dy + 1);
				int r = (int) ((-dx / len + 1) * 127.5f), g = (int) ((-dy / len + 1) * 127.5f), b = (int) ((1 / len + 1) * 127.5f);
				dest.setRGB(x, y, (r << 16) | (g << 8) | b);
			}
		return dest;
	}

	private static BufferedImage toBufferedImage(RenderedImage img) {
		if (img instanceof BufferedImage)
			return (BufferedImage) img;
		ColorModel cm = img.getColorModel();
		WritableRaster raster = cm.createCompatibleWritableRaster(img.getWidth(), img.getHeight());
		img.copyData(raster);
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
	}
}
