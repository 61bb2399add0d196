// Stand-in for the j3d 3DS loader data classes (written from the project's callers).
package org.j3d.loaders.discreet;

/** The faces of a mesh that use one material. */
public class MaterialData {
	public String materialName;
	public int[] faceList;
}
