/*
 * Node element contract exposing an aviatrix3d Group and child-node updates.
 */
package com.melrelia.causetree.element.factory.provider;

import org.j3d.aviatrix3d.Group;

public interface IGroup3DElement extends NodeElement{
	
	public Group getGroup ();
	
	public void updateChildNodeElement ( NodeElement elementChild);

}
