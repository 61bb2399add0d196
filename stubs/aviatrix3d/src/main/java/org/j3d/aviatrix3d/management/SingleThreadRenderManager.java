// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d.management;

import java.lang.System.Logger.Level;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.SceneGraphObject;

/**
 * While enabled, one thread runs frames: the application observer's updateSceneGraph, then the
 * queued bounds/data callbacks, then the displays. A minimum frame interval below 16 ms is raised
 * to 16 ms so an idle scene does not spin.
 */
public class SingleThreadRenderManager {
	private static final System.Logger LOG = System.getLogger(SingleThreadRenderManager.class.getName());

	private final List<SingleDisplayCollection> displays = new CopyOnWriteArrayList<>();
	private volatile ApplicationUpdateObserver observer;
	private volatile int frameInterval;
	private volatile Thread thread;

	public void addDisplay(SingleDisplayCollection display) {
		if (display != null && !displays.contains(display))
			displays.add(display);
	}

	public void setApplicationObserver(ApplicationUpdateObserver observer) {
		this.observer = observer;
	}

	public void setMinimumFrameInterval(int millis) {
		frameInterval = millis;
	}

	/** Every frame renders the full scene in the stand-in, so there is nothing to request. */
	public void requestFullSceneRender() {
	}

	public boolean isEnabled() {
		return thread != null;
	}

	/** Starts or stops the render thread; a running frame finishes first. */
	public synchronized void setEnabled(boolean enable) {
		if (enable == (thread != null))
			return;
		if (enable) {
			thread = new Thread(this::run, "aviatrix3d-render");
			thread.setDaemon(true);
			thread.start();
		} else
			thread = null;
	}

	private void run() {
		Thread me = Thread.currentThread();
		while (thread == me) {
			long start = System.currentTimeMillis();
			ApplicationUpdateObserver o = observer;
			try {
				if (o != null)
					o.updateSceneGraph();
			} catch (Exception e) {
				LOG.log(Level.ERROR, "error in updateSceneGraph", e);
			}
			try {
				SceneGraphObject.processPendingUpdates();
				for (SingleDisplayCollection d : displays)
					d.render();
			} catch (Exception e) {
				LOG.log(Level.ERROR, "error in a render frame", e);
			}
			long wait = Math.max(frameInterval, 16) - (System.currentTimeMillis() - start);
			if (wait > 0)
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					return;
				}
		}
	}
}
