// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

/** Receives the calls requested by boundsChanged / dataChanged, with the requesting object as src. */
public interface NodeUpdateListener {
	void updateNodeBoundsChanges(Object src);

	void updateNodeDataChanges(Object src);
}
