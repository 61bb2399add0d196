// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.renderer.aviatrix3d.nodes;

/** Indexed triangles, three indices each. */
public class IndexedTriangleArray extends IndexedBufferGeometry {
}
