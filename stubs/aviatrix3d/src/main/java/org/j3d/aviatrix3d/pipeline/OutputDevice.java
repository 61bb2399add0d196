// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d.pipeline;

/** A device a pipeline renders into. */
public interface OutputDevice {
	/** The toolkit object (e.g. an AWT component) that shows this device. */
	Object getSurfaceObject();
}
