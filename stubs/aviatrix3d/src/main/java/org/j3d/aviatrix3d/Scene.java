// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public abstract class Scene extends SceneGraphObject {
	private final ViewEnvironment environment = new ViewEnvironment(this);
	Viewport viewport;

	public ViewEnvironment getViewEnvironment() {
		return environment;
	}
}
