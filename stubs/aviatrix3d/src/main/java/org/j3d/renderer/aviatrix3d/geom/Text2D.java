// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.renderer.aviatrix3d.geom;

import java.util.Arrays;

import org.j3d.aviatrix3d.BoundingBox;
import org.j3d.aviatrix3d.Geometry;
import org.j3d.aviatrix3d.rendering.BoundingVolume;
import org.j3d.geom.CharacterCreator;

/**
 * Flat text, one string per line, in the creator's font scaled to the set size. Only its layout
 * (bounds) is computed; no glyphs are built. Justification: 0 first (baseline of the first line at
 * the origin), 1 begin, 2 middle, 3 end.
 */
public class Text2D extends Geometry {
	private final CharacterCreator creator;
	private String[] lines = new String[0];
	private float size = 1, spacing;
	private boolean horizontal = true, leftToRight = true, topToBottom = true;
	private int hJustify, vJustify;

	public Text2D(CharacterCreator creator) {
		this.creator = creator;
	}

	public void setText(String[] text, int numLines) {
		lines = text == null ? new String[0] : Arrays.copyOf(text, numLines);
	}

	/** Height of a line in world units. */
	public void setSize(float size) {
		if (size <= 0)
			throw new IllegalArgumentException("size must be positive");
		this.size = size;
	}

	/** Gap between lines as a fraction of the size. */
	public void setSpacing(float spacing) {
		if (spacing < 0)
			throw new IllegalArgumentException("spacing must not be negative");
		this.spacing = spacing;
	}

	public void setHorizontal(boolean horizontal) {
		this.horizontal = horizontal;
	}

	public void setLeftToRight(boolean leftToRight) {
		this.leftToRight = leftToRight;
	}

	public void setTopToBottom(boolean topToBottom) {
		this.topToBottom = topToBottom;
	}

	public void setHorizontalJustification(int justify) {
		hJustify = check(justify);
	}

	public void setVerticalJustification(int justify) {
		vJustify = check(justify);
	}

	private static int check(int justify) {
		if (justify < 0 || justify > 3)
			throw new IllegalArgumentException("unknown justification " + justify);
		return justify;
	}

	/**
	 * The box around the laid-out text. Lines run along x (horizontal) or down y; the text extent
	 * along the line direction is placed by one justification, the stack of lines by the other.
	 */
	@Override
	public BoundingVolume getBounds() {
		if (bounds != null)
			return bounds;
		float length = 0;
		for (String s : lines)
			if (s != null)
				length = Math.max(length, (float) creator.getFont().getStringBounds(s, creator.getFontRenderContext()).getWidth() * size);
		float stack = lines.length == 0 ? 0 : size * (lines.length + spacing * (lines.length - 1));
		float[] along = place(horizontal ? hJustify : vJustify, length, 0, horizontal ? leftToRight : !topToBottom);
		float[] across = place(horizontal ? vJustify : hJustify, stack, size, horizontal ? !topToBottom : leftToRight);
		BoundingBox box = new BoundingBox();
		if (horizontal) {
			box.setMinimum(along[0], across[0], 0);
			box.setMaximum(along[1], across[1], 0);
		} else {
			box.setMinimum(across[0], along[0], 0);
			box.setMaximum(across[1], along[1], 0);
		}
		return box;
	}

	/**
	 * Range [min, max] of an extent placed by justify along an axis where the text grows in the
	 * positive direction if forward; justification 0 puts the first line's base at the origin (the
	 * line itself reaching first beyond it).
	 */
	private static float[] place(int justify, float extent, float first, boolean forward) {
		float start;
		switch (justify) {
		case 0:
			start = forward ? 0 : -first;
			break;
		case 2:
			start = -extent / 2;
			break;
		case 3:
			start = -extent;
			break;
		default:
			start = 0;
		}
		return forward ? new float[] { start, start + extent } : new float[] { -start - extent, -start };
	}
}
