package com.melrelia.causetree.element.factory.provider.canvas.navigation;

import com.melrelia.common.utils.MathExt;

import org.j3d.maths.vector.AxisAngle4d;
import org.j3d.maths.vector.Matrix4d;
import org.j3d.maths.vector.Vector3d;

/**
 * Describes the relationship between location and orientation of the camera
 * into 3D canvas.
 */
public class CameraPosition {

	private Quat4d2 orientation;
	private Vector3d position;
	/**
	 * Scratch quaternion that pan, tilt and move overwrite. Its value carries no meaning between
	 * calls.
	 */
	public Quat4d2 q1;

	/**
	 * Rebuilt only in getMatrix. setMatrix does not store its argument here, and setOrientation
	 * reads this field.
	 */
	private Matrix4d matrix; // convenience use

	public CameraPosition() {
		// The scalar part comes last, so (0, 0, 0, 1) is no rotation.
		orientation = new Quat4d2(0.0, 0.0, 0.0, 1.0);
		position = new Vector3d();
		q1 = new Quat4d2();
		matrix = new Matrix4d();
		matrix.setIdentity();
	}

	/**
	 * Set this camera position by the given 3D Matrix
	 * 
	 * @param matrix
	 *            The input
	 */
	public void setMatrix(Matrix4d matrix) {
		// The translation is taken from the last column.
		position.set(matrix.m03, matrix.m13, matrix.m23);
		orientation.set(matrix);
	}

	/**
	 * Get the matrix of this camera position
	 * 
	 * @return The matrix
	 */
	public Matrix4d getMatrix() {
		// Returns the same instance on every call, so a caller holding it sees later changes.
		Quat4d2.setQuat(matrix, orientation);
		matrix.setTranslation(position);
		return matrix;
	}

	/**
	 * Get the orientation of the camera.
	 * 
	 * @return The orientation
	 */
	public Quat4d2 getOrientation() {
		// Returns the live field. Changes made to it turn the camera.
		return orientation;
	}

	/**
	 * Get position of the camera
	 * 
	 * @return The position
	 */
	public Vector3d getPosition() {
		return position;
	}

	/**
	 * Appends an amount of panning to the current orientation. Panning is
	 * defined as a rotation about the Y axis. The amount of panning is
	 * specified in radians.
	 * 
	 * @param radians
	 *            The amount to pan by
	 */
	public void pan(double radians) {
		AxisAngle4d a = new AxisAngle4d();
		a.set(0, 1, 0, radians);
		q1.set(a);
		// Pre-multiplying turns about the world Y axis, so panning stays level however the camera
		// is tilted.
		orientation.mul(q1, orientation);
	}

	/**
	 * Appends an amount of tilting to the current orientation. Tilting is
	 * defined as a rotation about the camera's X axis. The amount of tilting is
	 * specified in radians.
	 * 
	 * @param radians
	 *            The amount to tilt by
	 */
	public void tilt(double radians) {
		AxisAngle4d a = new AxisAngle4d();
		a.set(1, 0, 0, radians);
		q1.set(a);
		// Post-multiplying turns about the camera's own X axis, unlike pan.
		orientation.mul(q1);
	}

	/**
	 * Incrementally changes the current cameras position. The translation
	 * vector supplied is in camera coordinates.
	 * 
	 * @param right
	 *            The amount to move to the right
	 * @param up
	 *            The amount to move upwards
	 * @param back
	 *            The amount to move backwards
	 */
	public void move(double right, double up, double back) {
		// Each unit axis is rotated as orientation * v * conjugate. This gives the camera's right,
		// up and back directions in world coordinates, which are then scaled and summed.
		q1.conjugate(orientation);
		Quat4d2 rightAxis = new Quat4d2(1, 0, 0, 0);
		Quat4d2 upAxis = new Quat4d2(0, 1, 0, 0);
		Quat4d2 backAxis = new Quat4d2(0, 0, 1, 0);

		rightAxis.mul(q1);
		rightAxis.mul(orientation, rightAxis);

		upAxis.mul(q1);
		upAxis.mul(orientation, upAxis);

		backAxis.mul(q1);
		backAxis.mul(orientation, backAxis);
		
		position.x += ((rightAxis.x * right) + (upAxis.x * up) + (backAxis.x * back));
		position.y += ((rightAxis.y * right) + (upAxis.y * up) + (backAxis.y * back));
		position.z += ((rightAxis.z * right) + (upAxis.z * up) + (backAxis.z * back));
	}

	/**
	 * Set the location of the camera in world coordinates.
	 * 
	 * @param xPos
	 *            The x position
	 * @param yPos
	 *            The y position
	 * @param zPos
	 *            The z position
	 */
	public void setLocation(double xPos, double yPos, double zPos) {
		position.set(xPos, yPos, zPos);
	}

	/**
	 * Set the orientation of the camera from the current matrix.
	 */
	public void setOrientation() {
		double heading, bank, attitude, cos_attitude, sin_attitude, cos_heading, sin_heading, cos_bank, sin_bank;

		// cosine of the y angle
		double sy = matrix.m00 * matrix.m00 + matrix.m10 * matrix.m10;
		sy = MathExt.sqrt(sy);
		

		// True in the ordinary case. At or below this near-zero value, heading is fixed at 0 and
		// bank is taken from other terms.
		boolean singular = sy > 1.1920928955078125e-07;
		
		if (singular) {
			bank = MathExt.atan2(matrix.m21, matrix.m22);
			attitude = MathExt.atan2(-matrix.m20, sy);
			heading = MathExt.atan2(matrix.m10, matrix.m00);
		} else {
			bank = MathExt.atan2(-matrix.m12, matrix.m11);
			attitude = MathExt.atan2(-matrix.m20, sy);
			heading = 0;
		}
		
		// Assuming the angles are in radians.
	    heading /= 2;
	    // The quaternion terms use half angles. For example, a heading of pi/2 becomes pi/4, whose
	    // cosine is about 0.707.
	    bank /= 2;
	    attitude /= 2;

	    cos_heading = MathExt.cos(heading);
	    sin_heading = MathExt.sin(heading);
	    cos_attitude = MathExt.cos(attitude);
	    sin_attitude = MathExt.sin(attitude);
	    cos_bank = MathExt.cos(bank);
	    sin_bank = MathExt.sin(bank);

		// and now we do the multiplication
		double cc = cos_bank * cos_heading;
		// Combines the three half-angle rotations, and the scalar part goes into angle.
		double cs = cos_bank * sin_heading;
		double sc = sin_bank * cos_heading;
		double ss = sin_bank * sin_heading;
		orientation.x = cos_attitude * sc - sin_attitude * cs;
		orientation.y = cos_attitude * ss + sin_attitude * cc;
		orientation.z = cos_attitude * cs - sin_attitude * sc;
		orientation.angle = cos_attitude * cc + sin_attitude * ss;
	}
}
