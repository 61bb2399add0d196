// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.renderer.aviatrix3d.nodes;

/** Unindexed triangles, three vertices each. */
public class TriangleArray extends BufferGeometry {
}
