// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public class TextureUnit extends NodeComponent implements Comparable<TextureUnit> {
	private Texture texture;
	private TextureAttributes attributes;

	public void setTexture(Texture t) {
		texture = swap(texture, t);
	}

	public Texture getTexture() {
		return texture;
	}

	public void setTextureAttributes(TextureAttributes a) {
		attributes = swap(attributes, a);
	}

	public TextureAttributes getTextureAttributes() {
		return attributes;
	}

	/** Orders by the texture, then the attributes (object identity); 0 for the same parts. */
	@Override
	public int compareTo(TextureUnit u) {
		int c = Integer.compare(System.identityHashCode(texture), System.identityHashCode(u.texture));
		return c != 0 ? c : Integer.compare(System.identityHashCode(attributes), System.identityHashCode(u.attributes));
	}

	@Override
	public void setLive(boolean state) {
		if (changeLive(state))
			live(state, texture, attributes);
	}
}
