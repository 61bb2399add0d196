package com.melrelia.causetree.element.factory.provider.geometry;

import com.melrelia.causetree.element.api.Element;

import org.j3d.aviatrix3d.Geometry;

/**
 * Element that provides the geometry of a Shape3D element.
 */
public interface IGeometryElement extends Element {

	Geometry getGeometry();

	void setGeometry(Geometry geometry);

}
