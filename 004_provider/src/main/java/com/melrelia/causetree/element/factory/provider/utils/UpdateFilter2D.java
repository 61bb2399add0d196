/*
 * Forwards a camera matrix to a CameraPositionUpdatable only after the eye has moved far enough
 * across the ground plane. Each update call reads the translation column, adds the absolute x and
 * z changes since the previous call to two running sums, and forwards the matrix once either sum
 * exceeds trigger, which then resets both sums. The first call is measured from the origin.
 */
package com.melrelia.causetree.element.factory.provider.utils;

import org.j3d.maths.vector.Matrix4d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateFilter2D {
	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateFilter2D.class);
	private CameraPositionUpdatable updatable;
	private float trigger = 1f;

	private float[] lastViewPosition = new float[2];
	private float diffX;
	private float diffZ;

	public UpdateFilter2D(CameraPositionUpdatable updatable, float trigger) {
		this.updatable = updatable;
		if (updatable == null) {
			LOGGER.error("Updatable is null");
		}
		this.trigger = trigger;
	}

	public UpdateFilter2D(CameraPositionUpdatable updatable) {
		this.updatable = updatable;
		if (updatable == null) {
			LOGGER.error("Updatable is null");
		}
	}

	public void update(Matrix4d matrix) {
		float[] viewPosition = new float[3];
		viewPosition[0] = (float) matrix.m03;
		viewPosition[1] = (float) matrix.m13;
		viewPosition[2] = (float) matrix.m23;

		diffX += Math.abs(viewPosition[0] - lastViewPosition[0]);
		diffZ += Math.abs(viewPosition[2] - lastViewPosition[1]);
		LOGGER.debug(new StringBuilder("diffX: ").append(diffX).append(", diffZ: ").append(diffZ).toString());

		// Strictly greater than: with trigger 1, x steps of 0.5 give sums of 0.5, 1.0 and 1.5, so
		// only the third call forwards.
		if (diffX > trigger || diffZ > trigger) {
			LOGGER.debug(new StringBuilder("update - eye position, x: ").append(viewPosition[0]).append(", y: ")
					.append(viewPosition[1]).append(", z: ").append(viewPosition[2]).toString());
			updatable.update(matrix);
			diffX = 0f;
			diffZ = 0f;
		}
		lastViewPosition[0] = viewPosition[0];
		lastViewPosition[1] = viewPosition[2];
	}
}
