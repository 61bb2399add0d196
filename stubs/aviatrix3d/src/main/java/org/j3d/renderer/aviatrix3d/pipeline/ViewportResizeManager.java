// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.renderer.aviatrix3d.pipeline;

import java.util.ArrayList;
import java.util.List;

import org.j3d.aviatrix3d.NodeUpdateListener;
import org.j3d.aviatrix3d.Viewport;

/**
 * Keeps managed viewports at the size of the graphics device. The last size given to
 * graphicsDeviceResized is applied by sendResizeUpdates (call it inside updateSceneGraph): live
 * viewports through a data-changed callback, others directly.
 */
public class ViewportResizeManager implements NodeUpdateListener {
	private final List<Viewport> viewports = new ArrayList<>();
	private int x, y, width, height;
	private boolean resized;

	public synchronized void addManagedViewport(Viewport viewport) {
		viewports.add(viewport);
	}

	public synchronized void graphicsDeviceResized(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		resized = true;
	}

	public synchronized void sendResizeUpdates() {
		if (!resized)
			return;
		resized = false;
		for (Viewport vp : viewports)
			if (vp.isLive())
				vp.dataChanged(this);
			else
				vp.setDimensions(x, y, width, height);
	}

	public void updateNodeBoundsChanges(Object src) {
	}

	public synchronized void updateNodeDataChanges(Object src) {
		((Viewport) src).setDimensions(x, y, width, height);
	}
}
