// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

/** Texture mode, blend colour and the combine settings of the RGB (true) and alpha (false) channels. */
public class TextureAttributes extends NodeComponent {
	private int mode;
	private final float[] blend = new float[4];
	private final int[] combineMode = new int[2];
	private final float[] scale = { 1, 1 };
	// GL's defaults: sources GL_TEXTURE, GL_PREVIOUS, GL_CONSTANT; operands GL_SRC_COLOR (RGB) and GL_SRC_ALPHA
	private final int[][] source = { { 5890, 34168, 34166 }, { 5890, 34168, 34166 } };
	private final int[][] operand = { { 768, 768, 770 }, { 770, 770, 770 } };

	private static int ch(boolean rgb) {
		return rgb ? 0 : 1;
	}

	public void setTextureMode(int m) {
		mode = m;
	}

	public int getTextureMode() {
		return mode;
	}

	public void setBlendColor(float r, float g, float b, float a) {
		copy(new float[] { r, g, b, a }, blend);
	}

	public void getBlendColor(float[] c) {
		copy(blend, c);
	}

	public void setCombineMode(boolean rgb, int m) {
		combineMode[ch(rgb)] = m;
	}

	public int getCombineMode(boolean rgb) {
		return combineMode[ch(rgb)];
	}

	public void setCombineScale(boolean rgb, float s) {
		scale[ch(rgb)] = s;
	}

	public float getCombineScale(boolean rgb) {
		return scale[ch(rgb)];
	}

	public void setCombineSource(boolean rgb, int index, int s) {
		source[ch(rgb)][index] = s;
	}

	public int getCombineSource(boolean rgb, int index) {
		return source[ch(rgb)][index];
	}

	public void setCombineOperand(boolean rgb, int index, int o) {
		operand[ch(rgb)][index] = o;
	}

	public int getCombineOperand(boolean rgb, int index) {
		return operand[ch(rgb)][index];
	}
}
