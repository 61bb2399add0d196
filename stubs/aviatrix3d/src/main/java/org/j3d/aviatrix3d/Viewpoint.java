// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public class Viewpoint extends Leaf {
	private boolean headlight, directional = true, globalAmbient;
	private final float[] ambient = new float[3];

	public void setHeadlightEnabled(boolean state) {
		headlight = state;
	}

	public boolean isHeadlightEnabled() {
		return headlight;
	}

	/** true: directional headlight, false: spot. */
	public void setHeadlightType(boolean directional) {
		this.directional = directional;
	}

	public boolean isDirectionalLight() {
		return directional;
	}

	public void setGlobalAmbientLightEnabled(boolean state) {
		globalAmbient = state;
	}

	public boolean isGlobalAmbientLightEnabled() {
		return globalAmbient;
	}

	public void setGlobalAmbientColor(float[] c) {
		copy(c, ambient);
	}

	public void getGlobalAmbientColor(float[] c) {
		copy(ambient, c);
	}
}
