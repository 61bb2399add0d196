// Stand-in for the j3d 3DS loader data classes (written from the project's callers).
package org.j3d.loaders.discreet;

/** The whole content of a 3DS file: its materials and its named objects. */
public class ObjectMesh {
	public MaterialBlock[] materials;
	public ObjectBlock[] blocks;
}
