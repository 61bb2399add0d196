// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d.output.graphics;

import org.j3d.aviatrix3d.pipeline.graphics.GraphicsOutputDevice;

/** Processes nothing: the stand-in draws nothing. */
public class StandardRenderingProcessor implements RenderingProcessor {
	public StandardRenderingProcessor(GraphicsOutputDevice owner) {
	}

	public void setOwnerBuffer(BaseBufferDescriptor buffer) {
	}
}
