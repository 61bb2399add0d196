package com.melrelia.causetree.element.factory.provider.canvas.navigation;

import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;
import com.melrelia.common.utils.Pair;

import java.util.Arrays;

import org.j3d.maths.vector.Matrix4d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class MouseHandler.
 */
public class MouseHandler extends AMouseHandler
{

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(MouseHandler.class);

	/** The last position. */
	private int[] lastPosition = new int[2];

	/** The mouse status. */
	private MouseStatus mouseStatus = new MouseStatus();

	/** The input strategy. */
	private InputStrategy inputStrategy;

	/** The old dimension. */
	private Integer[] oldDimension;

	/**
	 * Instantiates a new mouse handler.
	 *
	 * @param canvasElement
	 *            the canvas element
	 * @param inputStrategy
	 *            the input strategy
	 * @param cameraPosition
	 *            the camera position
	 */
	public MouseHandler(final CanvasElement canvasElement, final InputStrategy inputStrategy, final CameraPosition cameraPosition)
	{
		// The strategy's initial status goes through mouseStatusChanged, so it is sent only if its
		// visible or confine flag differs from the default status, where both are false.
		super(canvasElement, cameraPosition);
		this.inputStrategy = inputStrategy;
		this.mouseStatusChanged(inputStrategy.init());
	}

	/**
	 * Mouse entered.
	 *
	 * @param button
	 *            the button
	 * @param position
	 *            the position
	 * @param state
	 *            the state
	 */
	public void mouseEntered(final short button, final Integer[] position, final int state)
	{
		LOGGER.debug("mouseEntered");
		// Each event is handed to the strategy, and the status it returns is applied. A null
		// return keeps the current status.
		this.mouseStatusChanged(inputStrategy.mouseEntered(this, button, position, state));
	}

	/**
	 * Mouse pressed.
	 *
	 * @param button
	 *            the button
	 * @param position
	 *            the position
	 * @param state
	 *            the state
	 */
	public void mousePressed(final short button, final Integer[] position, final int state)
	{
		LOGGER.debug("mousePressed");
		this.mouseStatusChanged(inputStrategy.mousePressed(this, button, position, state));
	}

	/**
	 * Mouse clicked.
	 *
	 * @param button
	 *            the button
	 * @param position
	 *            the position
	 * @param state
	 *            the state
	 */
	public void mouseClicked(final short button, final Integer[] position, final int state)
	{
		LOGGER.debug("mouseClicked");
		this.mouseStatusChanged(inputStrategy.mouseClicked(this, button, position, state));
	}

	/**
	 * Mouse moved.
	 *
	 * @param button
	 *            the button
	 * @param position
	 *            the position
	 * @param state
	 *            the state
	 */
	public void mouseMoved(final short button, final Integer[] position, final int state)
	{
		LOGGER.debug("mouseMoved");
		this.mouseStatusChanged(inputStrategy.mouseMoved(this, button, position, state));
	}

	/**
	 * Mouse dragged.
	 *
	 * @param button
	 *            the button
	 * @param position
	 *            the position
	 * @param state
	 *            the state
	 */
	public void mouseDragged(final short button, final Integer[] position, final int state)
	{
		LOGGER.debug("mouseDragged");
		this.mouseStatusChanged(inputStrategy.mouseDragged(this, button, position, state));
	}

	/**
	 * Mouse released.
	 *
	 * @param button
	 *            the button
	 * @param position
	 *            the position
	 * @param state
	 *            the state
	 */
	public void mouseReleased(final short button, final Integer[] position, final int state)
	{
		LOGGER.debug("mouseReleased");
		this.mouseStatusChanged(inputStrategy.mouseReleased(this, button, position, state));
	}

	/**
	 * Mouse exited.
	 *
	 * @param button
	 *            the button
	 * @param position
	 *            the position
	 * @param state
	 *            the state
	 */
	public void mouseExited(final short button, final Integer[] position, final int state)
	{
		LOGGER.debug("mouseExited");
		this.mouseStatusChanged(inputStrategy.mouseExited(this, button, position, state));
	}

	/**
	 * Mouse wheel moved.
	 *
	 * @param button
	 *            the button
	 * @param position
	 *            the position
	 * @param state
	 *            the state
	 */
	public void mouseWheelMoved(final short button, final Integer[] position, final int state)
	{
		LOGGER.debug("mouseWheelMoved");
		this.mouseStatusChanged(inputStrategy.mouseWheelMoved(this, button, position, state));
		// Wheel events also notify the element of external navigation after the status update. No
		// other event does this.
		this.canvasElement.sendExternNavigation("mouseWheelMoved");
	}

	/**
	 * Mouse status changed.
	 *
	 * @param newMouseStatus
	 *            the new mouse status
	 */
	private void mouseStatusChanged(final MouseStatus newMouseStatus)
	{
		// Only the visible and confine flags take part in equals. A status that differs only in
		// focus, always-on-top, undecorated, position or cursor is never sent.
		if (newMouseStatus != null && !newMouseStatus.equals(this.mouseStatus))
		{
			LOGGER.debug("sendMouseStatus - is confine: " + newMouseStatus.isConfine() + ", is visible: " + newMouseStatus.isVisible());
			// The canvas gets the new status before it is sent. It is stored only afterwards, so
			// the next comparison is against what was last applied.
			this.canvasElement.getCanvas().setMouseStatus(newMouseStatus);
			this.canvasElement.sendMouseStatus(newMouseStatus);
			this.mouseStatus = newMouseStatus;
		}
	}

	/**
	 * Look.
	 *
	 * @param position
	 *            the position
	 * @param pick
	 *            the pick
	 */
	@Override
	public void look(final Integer[] position, final boolean pick)
	{
		LOGGER.debug("looking at mouse position: " + Arrays.toString(position));
		// Computing the matrix moves the camera. The same matrix is then sent and used for
		// picking, so both see one camera state.
		final Matrix4d viewMatrix = getLookingMatrix(position);
		this.canvasElement.sendMatrixCommand(viewMatrix);
		if (pick)
		{
			pick(position, viewMatrix);
		}
	}

	/**
	 * Pick.
	 *
	 * @param position
	 *            the position
	 * @param viewMatrix
	 *            the view matrix
	 */
	private void pick(final Integer[] position, final Matrix4d viewMatrix)
	{
		// The ray starts at the cross point in the window, not at the mouse position, and is 1000
		// units long.
		final Pair<Float[], Float[]> data =
				PickingCalcutator.calculate(viewMatrix, this.windowSize, this.crossPoint, this.fov, 1000);
		this.canvasElement.sendPickCommand(data.getKey(), data.getValue(), 1);
	}

	/**
	 * Gets the looking matrix.
	 *
	 * @param position
	 *            the position
	 * @return the looking matrix
	 */
	private Matrix4d getLookingMatrix(final Integer[] position)
	{
		// After a dimension change the last position is cleared, so the first event at the new
		// size produces no rotation. On the first call oldDimension is null, so this branch runs.
		if (!this.dimension.equals(this.oldDimension))
		{
			this.lastPosition[0] = 0;
			this.lastPosition[1] = 0;
			this.oldDimension = this.dimension;
		}
		int deltaX = 0;
		int deltaY = 0;

		// (0,0) marks "no previous position". An event after one at exactly (0,0) is treated the
		// same way and yields no delta.
		if (this.lastPosition[0] != 0 || this.lastPosition[1] != 0)
		{
			// Example: last (100,50), now (110,45) gives deltaX 10 and deltaY -5.
			deltaX = position[0] - this.lastPosition[0];
			deltaY = position[1] - this.lastPosition[1];
		}

		this.lastPosition[0] = position[0];
		this.lastPosition[1] = position[1];

		final Matrix4d matrix = new Matrix4d();
		matrix.setIdentity();

		double radianX = 0;
		if (deltaX != 0)
		{
			// The sign is negated. A positive deltaX gives radianX = -10 * xPixelFactor in the
			// example above.
			radianX = deltaX * -this.xPixelFactor;
		}

		double radianY = 0;
		if (deltaY != 0)
		{
			radianY = deltaY * -this.yPixelFactor;
		}

		// Pan and tilt are applied on every call, even with zero angles. The returned matrix is
		// the camera's, not the local identity.
		this.cameraPosition.pan(radianX);
		this.cameraPosition.tilt(radianY);
		return this.cameraPosition.getMatrix();
	}
}
