/*
 * Contract for a camera-following terrain that joins Aviatrix3D's per-frame application and
 * node-update callbacks and exposes its level of detail, geometry and last view position.
 */
package com.melrelia.causetree.element.factory.provider.terrain;

import com.melrelia.causetree.element.factory.provider.utils.CameraPositionUpdatable;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.Geometry;
import org.j3d.aviatrix3d.NodeUpdateListener;

public interface Terrain extends ApplicationUpdateObserver, NodeUpdateListener, CameraPositionUpdatable {

    public float getLevelOfDetail();

    public void setLevelOfDetail(float levelOfDetail);

    public Geometry getGeometry();

    public double[] getViewPosition();
}
