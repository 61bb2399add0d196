/*
 * Defines a screen overlay in the scene graph: it observes application updates and node-update
 * callbacks, is added to and removed from a branch, and exposes its root node, name, position,
 * size, screen size, visibility and point hit testing.
 */
package com.melrelia.causetree.element.factory.provider.overlay;

import com.melrelia.causetree.element.api.BranchCompositionException;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.Node;
import org.j3d.aviatrix3d.NodeUpdateListener;

public interface Overlay extends ApplicationUpdateObserver, NodeUpdateListener {

	public void branchComposing() throws BranchCompositionException;

	public void branchDecomposing();

	public void setPosition(int[] position);

	public boolean isVisible();

	public void setVisible(boolean visible);

	public int[] getPosition();

	public boolean contains(Integer[] point);

	public void setSceenSize(int[] screenSize);

	public Node getOverlayGroup();

	public String getName();

	public int[] getSize();

	public void setSize(int[] size);

	public void setRelativePositionAdjustment(boolean isAdjusted);

}
