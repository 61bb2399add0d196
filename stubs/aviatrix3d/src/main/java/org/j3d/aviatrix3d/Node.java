// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public abstract class Node extends SceneGraphObject {
	Node parent;
	int pickMask = -1;

	public Node getParent() {
		return parent;
	}

	public void boundsChanged(NodeUpdateListener l) {
		request(l, true);
	}

	/** Picking sees the node when this mask and the request's pickType share a bit. */
	public void setPickMask(int mask) {
		pickMask = mask;
	}
}
