// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d.pipeline.graphics;

import org.j3d.aviatrix3d.pipeline.OutputDevice;

public interface GraphicsOutputDevice extends OutputDevice {
	void addSurfaceInfoListener(SurfaceInfoListener l);

	/** Renders one frame. */
	void draw();
}
