// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d.pipeline.graphics;

/** Culls nothing; the stand-in draws nothing, so the setting has no effect. */
public class NullCullStage implements GraphicsCullStage {
	public void setOffscreenCheckEnabled(boolean enabled) {
	}
}
