// Stand-in for the j3d 3DS loader data classes (written from the project's callers).
package org.j3d.loaders.discreet;

/** A named object of a 3DS file with its triangle meshes. */
public class ObjectBlock {
	public String name;
	public TriangleMesh[] meshes;
}
