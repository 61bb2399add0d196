// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every scene graph object: user data, liveness and the listener calls. While an object
 * is live, boundsChanged/dataChanged calls wait in one queue until the render manager calls
 * processPendingUpdates(); otherwise they are made at once.
 */
public abstract class SceneGraphObject {
	private static final List<Runnable> PENDING = new ArrayList<>();
	private int liveCount;
	private Object userData;

	public void setUserData(Object data) {
		userData = data;
	}

	public Object getUserData() {
		return userData;
	}

	public boolean isLive() {
		return liveCount > 0;
	}

	/**
	 * Adds or removes one live owner (a parent, layer, display ...); the first one added and the
	 * last one removed pass the change on to the parts below.
	 */
	public void setLive(boolean state) {
		changeLive(state);
	}

	/** Counts the change; true when the object became live or stopped being live. */
	protected boolean changeLive(boolean state) {
		return state ? liveCount++ == 0 : liveCount > 0 && --liveCount == 0;
	}

	/** Sets the liveness of the given parts (nulls and non scene graph objects skipped). */
	protected static void live(boolean state, Object... parts) {
		if (parts != null)
			for (Object o : parts)
				if (o instanceof SceneGraphObject)
					((SceneGraphObject) o).setLive(state);
	}

	/** Moves liveness from a replaced part (or parts array) to its successor; returns the new one. */
	protected <T> T swap(T old, T now) {
		if (isLive() && old != now) {
			live(false, old instanceof Object[] ? (Object[]) old : new Object[] { old });
			live(true, now instanceof Object[] ? (Object[]) now : new Object[] { now });
		}
		return now;
	}

	public void dataChanged(NodeUpdateListener l) {
		request(l, false);
	}

	void request(NodeUpdateListener l, boolean bounds) {
		Runnable r = bounds ? () -> l.updateNodeBoundsChanges(this) : () -> l.updateNodeDataChanges(this);
		if (!isLive())
			r.run();
		else
			synchronized (PENDING) {
				PENDING.add(r);
			}
	}

	/** Makes the queued listener calls (once per frame, after the application's updateSceneGraph). */
	public static void processPendingUpdates() {
		List<Runnable> list;
		synchronized (PENDING) {
			list = new ArrayList<>(PENDING);
			PENDING.clear();
		}
		for (Runnable r : list)
			try {
				r.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
	}

	static void copy(float[] from, float[] to) {
		System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
	}
}
