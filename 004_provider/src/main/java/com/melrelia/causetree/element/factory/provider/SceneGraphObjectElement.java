/*
 * Element type exposing the scene-graph object that backs it.
 */
package com.melrelia.causetree.element.factory.provider;

import com.melrelia.causetree.element.api.Element;

import org.j3d.aviatrix3d.SceneGraphObject;

public interface SceneGraphObjectElement extends Element {
	public SceneGraphObject getSceneGraphObject();
}
