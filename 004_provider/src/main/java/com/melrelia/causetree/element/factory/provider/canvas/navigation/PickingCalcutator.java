package com.melrelia.causetree.element.factory.provider.canvas.navigation;

import com.melrelia.causetree.element.factory.provider.matrix.MatrixElement;
import com.melrelia.common.utils.Pair;

import java.util.Arrays;

import org.j3d.maths.vector.Matrix4d;
import org.j3d.maths.vector.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class PickingCalcutator.
 */
public class PickingCalcutator
{

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(PickingCalcutator.class);

	/**
	 * Calculate.
	 *
	 * @param viewMatrix
	 *            the view matrix
	 * @param windowsSize
	 *            the windows size
	 * @param crossPoint
	 *            the cross point
	 * @param fov
	 *            the field of view
	 * @param rayLength
	 *            the ray length
	 * @return the ray's origin and direction
	 */
	public static Pair<Float[], Float[]> calculate(final Matrix4d viewMatrix, final int[] windowsSize, final int[] crossPoint, final double fov,
			final double rayLength)
	{

		// fov is in degrees: PI * fov / 360 is half the angle in radians. Example: fov 90 gives
		// ymax = tan(45°) = 1.
		final float ymax = (float) Math.tan(Math.PI * fov / 360);
		// The width is scaled by the aspect ratio. Example: 800x600 with ymax 1 gives xmax ≈
		// 1.333.
		final float xmax = ymax * windowsSize[0] / windowsSize[1];

		// position at window based coordination system
		final Vector3d pickVector = new Vector3d();
		// The pixel is mapped to [-1, 1]. The float cast makes the division fractional. Example:
		// cross point (400,300) in 800x600 maps to (0,0), the center ray.
		pickVector.x = (2 * crossPoint[0] / (float) windowsSize[0] - 1) * xmax;
		// Negated because window y grows downward while view y grows upward.
		pickVector.y = -(2 * crossPoint[1] / (float) windowsSize[1] - 1) * ymax;
		// The view looks along negative z.
		pickVector.z = -1;
		pickVector.normalise();
		// After normalising, the vector's length equals rayLength.
		pickVector.scale(rayLength);
		LOGGER.debug("pick vector length:" + pickVector.length());

		// transform position and pick vector into world based coordination (like scene root element)

		final Matrix4d pickMatrix = new Matrix4d();
		pickMatrix.setIdentity();
		pickMatrix.set(pickVector);

		final Vector3d originVector = new Vector3d();
		MatrixElement.getTranslation(originVector, viewMatrix);

		final Vector3d destinationVector = new Vector3d();
		// The offset is applied in camera axes and then moved by the view. The resulting
		// translation is the ray end in world coordinates; less the origin, the view's own
		// translation, it is the ray's direction, which a pick ray takes as its destination.
		pickMatrix.mul(viewMatrix, pickMatrix);
		MatrixElement.getTranslation(destinationVector, pickMatrix);
		destinationVector.sub(destinationVector, originVector);

		final Float[] origin = new Float[3];
		origin[0] = (float) originVector.x;
		origin[1] = (float) originVector.y;
		origin[2] = (float) originVector.z;

		final Float[] destination = new Float[3];
		destination[0] = (float) destinationVector.x;
		destination[1] = (float) destinationVector.y;
		destination[2] = (float) destinationVector.z;

		LOGGER.debug("origin:" + Arrays.toString(origin));
		LOGGER.debug("destination:" + Arrays.toString(destination));

		return new Pair<Float[], Float[]>(origin, destination);
	}
}
