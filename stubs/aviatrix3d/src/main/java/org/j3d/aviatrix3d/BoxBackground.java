// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public class BoxBackground extends Background {
	private final TextureComponent2D[] textures = new TextureComponent2D[6];

	/** Sets the texture of one of the six box faces. */
	public void setTexture(int face, TextureComponent2D tex) {
		textures[face] = swap(textures[face], tex);
	}

	@Override
	public void setLive(boolean state) {
		if (changeLive(state))
			live(state, (Object[]) textures);
	}
}
