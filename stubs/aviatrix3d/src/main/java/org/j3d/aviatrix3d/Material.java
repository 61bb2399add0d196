// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

/**
 * Stores lighting values. Its setters never check write timing in this stub, unlike Aviatrix3D,
 * which throws InvalidWriteTimingException when a live material is changed outside a data-change
 * callback.
 */
public class Material extends NodeComponent {
	private final float[] ambient = { 0.2f, 0.2f, 0.2f }, diffuse = { 0.8f, 0.8f, 0.8f }, specular = new float[3],
			emissive = new float[3];
	private float shininess = 0.2f, transparency;
	private boolean lighting = true, colorMaterial;
	/** A GL colour material target; GL_AMBIENT_AND_DIFFUSE until set. */
	private int colorTarget = 5634;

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

	public void setEmissiveColor(float[] c) {
		copy(c, emissive);
	}

	public void getEmissiveColor(float[] c) {
		copy(emissive, c);
	}

	public void setShininess(float s) {
		shininess = s;
	}

	public float getShininess() {
		return shininess;
	}

	public void setTransparency(float t) {
		transparency = t;
	}

	public float getTransparency() {
		return transparency;
	}

	public void setLightingEnabled(boolean state) {
		lighting = state;
	}

	public boolean isLightingEnabled() {
		return lighting;
	}

	public void setColorMaterialEnabled(boolean state) {
		colorMaterial = state;
	}

	public boolean isColorMaterialEnabled() {
		return colorMaterial;
	}

	public void setColorMaterialTarget(int target) {
		colorTarget = target;
	}

	public int getColorMaterialTarget() {
		return colorTarget;
	}
}
