// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

/** A scene of one rendered group with its active viewpoint and background. */
public class SimpleScene extends Scene {
	private Group geometry;
	private Viewpoint view;
	private Background background;

	public void setRenderedGeometry(Group g) {
		geometry = swap(geometry, g);
	}

	public void setActiveView(Viewpoint v) {
		view = swap(view, v);
	}

	public void setActiveBackground(Background b) {
		background = swap(background, b);
	}

	@Override
	public void setLive(boolean state) {
		if (changeLive(state))
			live(state, geometry, view, background);
	}
}
