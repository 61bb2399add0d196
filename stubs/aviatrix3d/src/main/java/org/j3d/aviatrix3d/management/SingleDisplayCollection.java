// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d.management;

import java.util.Arrays;
import java.util.List;

import org.j3d.aviatrix3d.Layer;
import org.j3d.aviatrix3d.pipeline.graphics.DefaultGraphicsPipeline;

/**
 * One pipeline and the layers it shows. Setting the layers makes them, and everything below them,
 * live; layers dropped from the set stop being live.
 */
public class SingleDisplayCollection {
	private DefaultGraphicsPipeline pipeline;
	private Layer[] layers = new Layer[0];

	public void addPipeline(DefaultGraphicsPipeline pipeline) {
		if (this.pipeline != null)
			throw new IllegalStateException("a pipeline is already set");
		this.pipeline = pipeline;
	}

	/** Shows the first numLayers entries of newLayers. */
	public void setLayers(Layer[] newLayers, int numLayers) {
		if (numLayers < 0 || numLayers > (newLayers == null ? 0 : newLayers.length))
			throw new IllegalArgumentException("numLayers out of range: " + numLayers);
		Layer[] next = numLayers == 0 ? new Layer[0] : Arrays.copyOf(newLayers, numLayers);
		List<Layer> old = Arrays.asList(layers), now = Arrays.asList(next);
		for (Layer l : layers)
			if (l != null && !now.contains(l))
				l.setLive(false);
		for (Layer l : next)
			if (l != null && !old.contains(l))
				l.setLive(true);
		layers = next;
	}

	/** Renders one frame through the pipeline. */
	void render() {
		if (pipeline != null)
			pipeline.render();
	}
}
