// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public class SphereBackground extends Background {
	private TextureComponent2D texture;

	public void setTexture(TextureComponent2D tex) {
		texture = swap(texture, tex);
	}

	@Override
	public void setLive(boolean state) {
		if (changeLive(state))
			live(state, texture);
	}
}
