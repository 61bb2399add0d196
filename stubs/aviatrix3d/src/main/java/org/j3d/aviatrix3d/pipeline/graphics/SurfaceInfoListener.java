// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d.pipeline.graphics;

import org.j3d.aviatrix3d.pipeline.OutputDevice;

public interface SurfaceInfoListener {
	void surfaceInfoChanged(OutputDevice surface, SurfaceInfo info);
}
