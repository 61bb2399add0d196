// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

/** A viewport showing one scene. */
public class SimpleViewport extends Viewport {
	private SimpleScene scene;

	public void setScene(SimpleScene s) {
		if (scene != null)
			scene.viewport = null;
		scene = swap(scene, s);
		if (s != null)
			s.viewport = this;
	}

	public SimpleScene getScene() {
		return scene;
	}

	@Override
	public void setLive(boolean state) {
		if (changeLive(state))
			live(state, scene);
	}
}
