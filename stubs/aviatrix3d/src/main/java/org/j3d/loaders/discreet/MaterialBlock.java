// Stand-in for the j3d 3DS loader data classes (written from the project's callers).
package org.j3d.loaders.discreet;

/** A 3DS material: name, colours (RGB, 0..1), shininess and texture map file names. */
public class MaterialBlock {
	public String name;
	public float[] ambientColor = new float[3];
	public float[] diffuseColor = new float[3];
	public float[] specularColor = new float[3];
	public float shininessRatio;
	public String textureMap;
	public String bumpMap;
	public String opacityMap;
}
