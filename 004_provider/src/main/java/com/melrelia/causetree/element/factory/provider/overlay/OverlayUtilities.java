package com.melrelia.causetree.element.factory.provider.overlay;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers to split an overlay into parts whose textures are powers of two.
 */
public class OverlayUtilities {

	/**
	 * The smallest power of two not below the given size, e.g. 100 gives 128 and 1 gives 1.
	 */
	public static int smallestPower(int size) {
		return size <= 1 ? 1 : Integer.highestOneBit(size - 1) << 1;
	}

	public static BufferedImage createBufferedImage(Dimension size, boolean hasAlpha) {
		return new BufferedImage(size.width, size.height,
				hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Splits the size {width, height} into rectangles (y counted from the bottom) whose sides are
	 * powers of two of at most maxSize, so their textures waste nothing; a rest smaller than
	 * minDivSize stays one part. E.g. width 300 gives 256, 32, 8 and 4.
	 */
	public static List<Rectangle> subdivide(int[] size, int minDivSize, int maxSize) {
		List<int[]> columns = split(size[0], minDivSize, maxSize);
		List<int[]> rows = split(size[1], minDivSize, maxSize);
		List<Rectangle> rectangles = new ArrayList<>(columns.size() * rows.size());
		for (int[] row : rows) {
			for (int[] column : columns) {
				rectangles.add(new Rectangle(column[0], row[0], column[1], row[1]));
			}
		}
		return rectangles;
	}

	/** Splits a length into {offset, length} parts. */
	private static List<int[]> split(int length, int minDivSize, int maxSize) {
		List<int[]> parts = new ArrayList<>();
		for (int offset = 0; offset < length;) {
			int rest = length - offset;
			int part = Integer.highestOneBit(Math.min(rest, maxSize));
			if (part < minDivSize) {
				part = rest;
			}
			parts.add(new int[] { offset, part });
			offset += part;
		}
		return parts;
	}

}
