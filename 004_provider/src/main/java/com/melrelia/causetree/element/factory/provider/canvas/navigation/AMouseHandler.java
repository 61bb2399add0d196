package com.melrelia.causetree.element.factory.provider.canvas.navigation;

import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AMouseHandler extends AInputHandler {

	private static final Logger LOGGER = LoggerFactory
	.getLogger(AMouseHandler.class);
	
	protected double xPixelFactor;
	protected double yPixelFactor;

	protected Integer[] dimension; // area covered by the canvas
	protected int[] windowSize = new int[2];
	protected int[] crossPoint = new int[2];
	protected double fov = 45;

	public AMouseHandler(CanvasElement canvasElement,
			CameraPosition cameraPosition) {

		super(canvasElement, cameraPosition);

	}

	/**
	 * FPSInputStrategie calls this with pressed true on a button 1 press, and with pressed false
	 * on moves and drags.
	 */
	public abstract void look(Integer[] position, boolean pressed);

	/**
	 * Set the field of view
	 * 
	 * @param fov
	 *            the field of view
	 */
	public void setFieldOfView(double fov) {
		this.fov = fov;
	}

	/**
	 * Set the dimension and look factor for position calculation
	 */
	public void setDimensionAndFactor(Integer[] dimension, float lookFactor) {
		// Example: dimension {x, y, 800, 600} (window position and size) gives a window of 800x600,
		// a cross point of (400, 300) and an xPixelFactor of 2pi/800, about 0.00785 per unit of
		// lookFactor. Halving rounds odd sizes down.
		this.dimension = dimension;
		this.windowSize[0] = dimension[2];
		this.windowSize[1] = dimension[3];
		this.crossPoint[0] = windowSize[0] / 2;
		this.crossPoint[1] = windowSize[1] / 2;
		this.xPixelFactor = (2 * Math.PI) / dimension[2] * lookFactor;
		this.yPixelFactor = (Math.PI) / dimension[3] * lookFactor;

		LOGGER.debug("factor X:" + xPixelFactor + ", factor Y:" + yPixelFactor);
	}

	@Override
	protected Type getType() {
		return Type.mouse;
	}
}
