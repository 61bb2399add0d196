// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

/** Called by the render manager once per frame and at shutdown. */
public interface ApplicationUpdateObserver {
	void updateSceneGraph();

	void appShutdown();
}
