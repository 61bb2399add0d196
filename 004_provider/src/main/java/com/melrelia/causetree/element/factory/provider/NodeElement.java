/*
 * Element exposing its underlying scene-graph node.
 */
package com.melrelia.causetree.element.factory.provider;

import org.j3d.aviatrix3d.Node;

public interface NodeElement extends SceneGraphObjectElement {
	public Node getNode();
}
