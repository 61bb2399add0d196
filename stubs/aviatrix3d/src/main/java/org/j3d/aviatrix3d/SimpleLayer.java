// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

/** A layer holding one viewport. */
public class SimpleLayer extends Layer {
	private Viewport viewport;

	public void setViewport(Viewport v) {
		viewport = swap(viewport, v);
	}

	@Override
	public void setLive(boolean state) {
		if (changeLive(state))
			live(state, viewport);
	}
}
