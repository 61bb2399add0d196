// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d.output.graphics;

/** Describes a render buffer; the stand-in keeps no buffer state. */
public class BaseBufferDescriptor {
}
