package com.melrelia.causetree.element.factory.provider.utils;

import org.j3d.maths.vector.Matrix4d;

/**
 * Follows the observer pattern.
 * Use to notify the linked classes whenever the position of the camera changes.
 */
public interface CameraPositionUpdatable {

	/**
	 * Implement this interface in order to be notified when the camera position has been changed.
	 * @param cameraPositionMatrix the Matrix which describes tha position of the camera in the world.
	 */
	public void update(Matrix4d cameraPositionMatrix);
	
}
