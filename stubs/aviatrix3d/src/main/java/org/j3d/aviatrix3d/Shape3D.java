// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public class Shape3D extends Leaf {
	Geometry geometry;
	private Appearance appearance;

	public void setGeometry(Geometry g) {
		geometry = swap(geometry, g);
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setAppearance(Appearance a) {
		appearance = swap(appearance, a);
	}

	public Appearance getAppearance() {
		return appearance;
	}

	@Override
	public void setLive(boolean state) {
		if (changeLive(state))
			live(state, geometry, appearance);
	}
}
