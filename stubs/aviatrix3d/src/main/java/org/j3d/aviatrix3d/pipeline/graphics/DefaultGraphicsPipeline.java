// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d.pipeline.graphics;

/** Hands each frame to its output device; culling and sorting are not done. */
public class DefaultGraphicsPipeline {
	private GraphicsOutputDevice device;

	public void setCuller(GraphicsCullStage culler) {
	}

	public void setSorter(GraphicsSortStage sorter) {
	}

	public void setGraphicsOutputDevice(GraphicsOutputDevice device) {
		this.device = device;
	}

	/** Renders one frame on the output device, if one is set. */
	public void render() {
		if (device != null)
			device.draw();
	}
}
