// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
@org.osgi.annotation.versioning.Version("1.0.0")
package org.j3d.aviatrix3d.rendering;
