// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

/**
 * Setters skip the write-timing check here, unlike Aviatrix3D, which throws
 * InvalidWriteTimingException when a live light is changed outside its callback.
 */
public abstract class Light extends Leaf {
	private final float[] ambient = new float[3], diffuse = { 1, 1, 1 }, specular = { 1, 1, 1 };
	private boolean enabled = true, globalOnly;

	public void setEnabled(boolean state) {
		enabled = state;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setGlobalOnly(boolean state) {
		globalOnly = state;
	}

	public void setAmbientColor(float[] c) {
		copy(c, ambient);
	}

	public void getAmbientColor(float[] c) {
		copy(ambient, c);
	}

	public void setDiffuseColor(float[] c) {
		copy(c, diffuse);
	}

	public void getDiffuseColor(float[] c) {
		copy(diffuse, c);
	}

	public void setSpecularColor(float[] c) {
		copy(c, specular);
	}

	public void getSpecularColor(float[] c) {
		copy(specular, c);
	}
}
