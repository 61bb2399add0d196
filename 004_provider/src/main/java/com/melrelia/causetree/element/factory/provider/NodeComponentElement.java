/*
 * Element backed by a mutable scene-graph node component.
 */
package com.melrelia.causetree.element.factory.provider;

import org.j3d.aviatrix3d.NodeComponent;

public interface NodeComponentElement extends SceneGraphObjectElement {
	public NodeComponent getNodeComponent();
	public void setNodeComponent(NodeComponent nodeComponent);
}
