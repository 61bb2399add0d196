package com.melrelia.causetree.element.factory.provider.utils;

import org.j3d.maths.vector.Matrix4d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sums the movement along each axis between calls. Once any sum reaches trigger (>=, default 1),
 * the matrix is forwarded and all sums reset.
 */
public class UpdateFilter3D {
	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateFilter3D.class);
	private CameraPositionUpdatable updatable;
	private float trigger = 1f;
	
	private float[] accumulatedViewPosition = new float[3];
	private double[] lastViewPosition = new double[3];
	
	public UpdateFilter3D(CameraPositionUpdatable updatable, float trigger) {
		this.updatable = updatable;
		if(updatable == null) {
			LOGGER.error("Updatable is null");
		}
		this.trigger = trigger;
	}
	
	public UpdateFilter3D(CameraPositionUpdatable updatable) {
		this.updatable = updatable;
		if(updatable == null) {
			LOGGER.error("Updatable is null");
		}
	}
	
	/**
	 * Example with trigger 1: x steps of 0.3 give sums of 0.3, 0.6, 0.9 and 1.2, so the fourth
	 * call forwards. Steps in either direction add to their sum.
	 */
	public void update(Matrix4d matrix) {
		double[] viewPosition = new double[3];
		viewPosition[0] = matrix.m03;
		viewPosition[1] = matrix.m13;
		viewPosition[2] = matrix.m23;
		accumulatedViewPosition[0] += Math.abs(viewPosition[0] - lastViewPosition[0]);
		accumulatedViewPosition[1] += Math.abs(viewPosition[1] - lastViewPosition[1]);
		accumulatedViewPosition[2] += Math.abs(viewPosition[2] - lastViewPosition[2]);
		lastViewPosition = viewPosition;

		if(accumulatedViewPosition[0] >= trigger || accumulatedViewPosition[1] >= trigger || accumulatedViewPosition[2] >= trigger) {
			LOGGER.debug(new StringBuilder("update - eye position, x: ").append(viewPosition[0]).append(", y: ").append(viewPosition[1]).append(", z: ").append(viewPosition[2]).toString());
			updatable.update(matrix);
			accumulatedViewPosition[0] = 0f;
			accumulatedViewPosition[1] = 0f;
			accumulatedViewPosition[2] = 0f;
		}
	}
}
