// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d.pipeline.graphics;

/** Sorts nothing in the stand-in. */
public class StateAndTransparencyDepthSortStage implements GraphicsSortStage {
}
