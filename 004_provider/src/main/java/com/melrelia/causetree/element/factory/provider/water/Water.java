/*
 * Contract for water renderers: one object takes camera matrices, frame-update observer calls and
 * scene-graph node update callbacks.
 */
package com.melrelia.causetree.element.factory.provider.water;

import com.melrelia.causetree.element.factory.provider.utils.CameraPositionUpdatable;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.NodeUpdateListener;
import org.j3d.maths.vector.Matrix4d;

public interface Water extends ApplicationUpdateObserver, NodeUpdateListener, CameraPositionUpdatable {
	
	@Override
	public void update(Matrix4d matrix);
	
}
