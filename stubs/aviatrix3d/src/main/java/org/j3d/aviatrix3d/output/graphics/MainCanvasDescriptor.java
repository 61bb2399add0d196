// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d.output.graphics;

/** Describes the main (on-screen) buffer of a surface. */
public class MainCanvasDescriptor extends BaseBufferDescriptor {
}
