package com.melrelia.causetree.element.factory.provider.canvas.navigation;

import org.j3d.maths.vector.AxisAngle4d;
import org.j3d.maths.vector.Matrix3d;
import org.j3d.maths.vector.Matrix4d;
import org.j3d.maths.vector.Quat4d;

/**
 * The Class Quat4d2.
 */
public class Quat4d2 extends Quat4d
{

	/**
	 * Gets a new instance.
	 *
	 * @param source
	 *            the source instance to copy from
	 */
	public Quat4d2(final Quat4d source)
	{
		super();
		this.set(source);
	}

	/**
	 * Gets a new instance.
	 */
	public Quat4d2()
	{
		super();
	}

	/**
	 * Gets a new instance.
	 *
	 * @param x
	 *            the x value
	 * @param y
	 *            the y value
	 * @param z
	 *            the z value
	 * @param angle
	 *            the angle value
	 */
	public Quat4d2(final double x, final double y, final double z, final double angle)
	{
		// Raw components are stored without normalisation. angle holds the scalar part, as the
		// product formulas below use it.
		this.x = x;
		this.y = y;
		this.z = z;
		this.angle = angle;
	}

	/**
	 * Conjugate.
	 *
	 * @param q
	 *            the q
	 */
	public void conjugate(final Quat4d q)
	{
		// Only the vector part is negated. The scalar part is kept.
		this.x = -q.x;
		this.y = -q.y;
		this.z = -q.z;
		this.angle = q.angle;
	}

	/**
	 * Conjugate.
	 */
	public void conjugate()
	{
		this.x = -this.x;
		this.y = -this.y;
		this.z = -this.z;
	}

	/**
	 * Mul.
	 *
	 * @param q1
	 *            the q1
	 * @param q2
	 *            the q2
	 */
	public void mul(final Quat4d q1, final Quat4d q2)
	{
		// This is the Hamilton product q1 * q2. All terms are computed before set, so this may be
		// q1 or q2.
		this.set(q1.x * q2.angle + q1.angle * q2.x + q1.y * q2.z - q1.z * q2.y, q1.y * q2.angle + q1.angle * q2.y + q1.z * q2.x - q1.x * q2.z, q1.z
				* q2.angle + q1.angle * q2.z + q1.x * q2.y - q1.y * q2.x, q1.angle * q2.angle - q1.x * q2.x - q1.y * q2.y - q1.z * q2.z);
	}

	/**
	 * Mul.
	 *
	 * @param q1
	 *            the q1
	 */
	public void mul(final Quat4d q1)
	{
		this.set(this.x * q1.angle + this.angle * q1.x + this.y * q1.z - this.z * q1.y, this.y * q1.angle + this.angle * q1.y + this.z * q1.x
				- this.x * q1.z, this.z * q1.angle + this.angle * q1.z + this.x * q1.y - this.y * q1.x, this.angle * q1.angle - this.x * q1.x
				- this.y * q1.y - this.z * q1.z);
	}

	/**
	 * Mul inverse.
	 *
	 * @param q1
	 *            the q1
	 * @param q2
	 *            the q2
	 */
	public void mulInverse(final Quat4d q1, final Quat4d q2)
	{
		// This computes q1 times the conjugate of q2, scaled by the reciprocal of q2's squared
		// norm. A norm of 0 keeps n at 0, so every
		// component becomes 0.
		double n;
		n = new Quat4d2(q2).norm();
		n = n == 0.0 ? n : 1.0 / n;
		this.set((q1.x * q2.angle - q1.angle * q2.x - q1.y * q2.z + q1.z * q2.y) * n, (q1.y * q2.angle - q1.angle * q2.y - q1.z * q2.x + q1.x * q2.z)
				* n, (q1.z * q2.angle - q1.angle * q2.z - q1.x * q2.y + q1.y * q2.x) * n, (q1.angle * q2.angle + q1.x * q2.x + q1.y * q2.y + q1.z * q2.z)
				* n);
	}

	/**
	 * Mul inverse.
	 *
	 * @param q1
	 *            the q1
	 */
	public void mulInverse(final Quat4d q1)
	{
		double n;
		n = new Quat4d2(q1).norm();
		n = n == 0.0 ? n : 1.0 / n;
		this.set((this.x * q1.angle - this.angle * q1.x - this.y * q1.z + this.z * q1.y) * n, (this.y * q1.angle - this.angle * q1.y - this.z * q1.x + this.x
				* q1.z)
				* n, (this.z * q1.angle - this.angle * q1.z - this.x * q1.y + this.y * q1.x) * n, (this.angle * q1.angle + this.x * q1.x + this.y * q1.y + this.z
				* q1.z)
				* n);
	}

	/**
	 * Norm.
	 *
	 * @return the double
	 */
	private final double norm()
	{
		// This is the squared length, without a square root. Callers that need unit length take
		// the root themselves.
		return this.x * this.x + this.y * this.y + this.z * this.z + this.angle * this.angle;
	}

	/**
	 * Inverse.
	 *
	 * @param q1
	 *            the q1
	 */
	public void inverse(final Quat4d q1)
	{
		double n;
		// q1 is copied so the private norm can be called on it.
		final Quat4d2 q = new Quat4d2(q1);
		n = q.norm();
		// The inverse is the conjugate divided by the squared norm. Example: (0,0,0,2) has norm 4
		// and gives scalar 0.5. A zero norm yields infinities or NaN rather than an exception.
		this.x = -q1.x / n;
		this.y = -q1.y / n;
		this.z = -q1.z / n;
		this.angle = q1.angle / n;
	}

	/**
	 * Inverse.
	 */
	public void inverse()
	{
		double n;
		n = this.norm();
		this.x = -this.x / n;
		this.y = -this.y / n;
		this.z = -this.z / n;
		this.angle /= n;
	}

	/**
	 * Normalize.
	 *
	 * @param q1
	 *            the q1
	 */
	public void normalize(final Quat4d q1)
	{
		double n;
		final Quat4d2 q = new Quat4d2(q1);
		n = q.norm();
		// Example: (0,0,3,4) has norm 25 and root 5, so it becomes (0,0,0.6,0.8).
		n = Math.sqrt(n);
		this.x = q1.x / n;
		this.y = q1.y / n;
		this.z = q1.z / n;
		this.angle = q1.angle / n;
	}

	/**
	 * Normalize.
	 */
	public void normalize()
	{
		double n;
		n = this.norm();
		n = Math.sqrt(n);
		this.x /= n;
		this.y /= n;
		this.z /= n;
		this.angle /= n;
	}

	/**
	 * Sets the.
	 *
	 * @param m1
	 *            the m1
	 */
	public void set(final Matrix4d m1)
	{
		// Only the upper-left 3x3 is read. Translation and the bottom row are ignored.
		this.setFromMat(m1.m00, m1.m01, m1.m02, m1.m10, m1.m11, m1.m12, m1.m20, m1.m21, m1.m22);
	}

	/**
	 * Sets the.
	 *
	 * @param m1
	 *            the m1
	 */
	public void set(final Matrix3d m1)
	{
		this.setFromMat(m1.m00, m1.m01, m1.m02, m1.m10, m1.m11, m1.m12, m1.m20, m1.m21, m1.m22);
	}

	/**
	 * Sets the.
	 *
	 * @param a1
	 *            the a1
	 */
	public void set(final AxisAngle4d a1)
	{
		this.x = a1.x;
		this.y = a1.y;
		this.z = a1.z;
		double mag;
		// The axis need not be unit length because dividing by mag normalises it. A zero axis
		// gives NaN. Example: axis (0,0,2) with angle π gives (0,0,1,0).
		mag = Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
		mag = Math.sin(0.5 * a1.angle) / mag;
		this.x *= mag;
		this.y *= mag;
		this.z *= mag;
		this.angle = Math.cos(0.5 * a1.angle);
	}

	/**
	 * Interpolate.
	 *
	 * @param q
	 *            the q
	 * @param alpha
	 *            the alpha
	 */
	public void interpolate(final Quat4d q, final double alpha)
	{
		// This is spherical interpolation from this quaternion (normalised first) towards a
		// normalised copy of q. Example: alpha 0 keeps this, alpha 1 gives q.
		normalize();

		final Quat4d2 qd = new Quat4d2(q);
		double qn = qd.norm();

		qn = Math.sqrt(qn);
		final double x2 = q.x / qn;
		final double y2 = q.y / qn;
		final double z2 = q.z / qn;
		final double w2 = q.angle / qn;

		double t = this.x * x2 + this.y * y2 + this.z * z2 + this.angle * w2;
		// A dot product of magnitude 1 or more, or a zero sine, leaves this normalised but
		// otherwise unchanged.
		if (1.0 <= Math.abs(t))
		{
			return;
		}
		t = Math.acos(t);
		final double sin_t = Math.sin(t);

		if (sin_t == 0.0)
		{
			return;
		}
		final double s = Math.sin((1 - alpha) * t) / sin_t;
		// t is reused: first the dot product, then the angle, now the weight for q.
		t = Math.sin(alpha * t) / sin_t;

		this.x = s * this.x + t * x2;
		this.y = s * this.y + t * y2;
		this.z = s * this.z + t * z2;
		this.angle = s * this.angle + t * w2;
	}

	/**
	 * Interpolate.
	 *
	 * @param q1
	 *            the q1
	 * @param q2
	 *            the q2
	 * @param alpha
	 *            the alpha
	 */
	public void interpolate(final Quat4d q1, final Quat4d q2, final double alpha)
	{
		// this is set to q1, then interpolated towards q2.
		this.set(q1);
		this.interpolate(q2, alpha);
	}

	/**
	 * Sets the.
	 *
	 * @param q1
	 *            the q1
	 */
	public final void set(final Quat4d q1)
	{
		// This method is final, so the copy constructor's call cannot reach a subclass override.
		this.x = q1.x;
		this.y = q1.y;
		this.z = q1.z;
		this.angle = q1.angle;
	}

	/**
	 * Sets the from mat.
	 *
	 * @param m00
	 *            the m00
	 * @param m01
	 *            the m01
	 * @param m02
	 *            the m02
	 * @param m10
	 *            the m10
	 * @param m11
	 *            the m11
	 * @param m12
	 *            the m12
	 * @param m20
	 *            the m20
	 * @param m21
	 *            the m21
	 * @param m22
	 *            the m22
	 */
	private void setFromMat(final double m00, final double m01, final double m02, final double m10, final double m11, final double m12, final double m20,
			final double m21, final double m22)
	{
		double s;
		final double tr = m00 + m11 + m22;

		// With a non-negative trace, s stays at least 1. Otherwise the largest diagonal element
		// drives s, which keeps it away from zero. Example: the identity gives tr 3 and s 2, so
		// the result is (0,0,0,1).
		if (tr >= 0.0)
		{
			s = Math.sqrt(tr + 1.0);
			this.angle = s * 0.5;
			s = 0.5 / s;

			this.x = (m21 - m12) * s;
			this.y = (m02 - m20) * s;
			this.z = (m10 - m01) * s;
		}
		else
		{
			final double max = Math.max(Math.max(m00, m11), m22);
			if (max == m00)
			{
				s = Math.sqrt(m00 - (m11 + m22) + 1.0);
				this.x = s * 0.5;
				s = 0.5 / s;
				this.y = (m01 + m10) * s;
				this.z = (m20 + m02) * s;
				this.angle = (m21 - m12) * s;
			}
			else if (max == m11)
			{
				s = Math.sqrt(m11 - (m22 + m00) + 1.0);
				this.y = s * 0.5;
				s = 0.5 / s;
				this.z = (m12 + m21) * s;
				this.x = (m01 + m10) * s;
				this.angle = (m02 - m20) * s;
			}
			else
			{
				s = Math.sqrt(m22 - (m00 + m11) + 1.0);
				this.z = s * 0.5;
				s = 0.5 / s;
				this.x = (m20 + m02) * s;
				this.y = (m12 + m21) * s;
				this.angle = (m10 - m01) * s;
			}
		}
	}

	/**
	 * Sets the quat.
	 *
	 * @param mat
	 *            the mat
	 * @param quat
	 *            the quat
	 * @return the matrix4d
	 */
	public static Matrix4d setQuat(final Matrix4d mat, final Quat4d quat)
	{
		final double x = quat.x;
		final double y = quat.y;
		final double z = quat.z;
		final double w = quat.angle;

		final double n = x * x + y * y + z * z + w * w;
		// Scaling by 2/n gives a pure rotation even for non-unit input. A zero quaternion gives s
		// 0 and therefore the identity.
		final double s = n > 0.0 ? 2.0 / n : 0.0;

		final double xs = x * s, ys = y * s, zs = z * s;
		final double wx = w * xs, wy = w * ys, wz = w * zs;
		final double xx = x * xs, xy = x * ys, xz = x * zs;
		final double yy = y * ys, yz = y * zs, zz = z * zs;

		// The identity is set first so translation is cleared and the bottom row is 0 0 0 1.
		mat.setIdentity();
		mat.m00 = 1.0 - (yy + zz);
		mat.m01 = xy - wz;
		mat.m02 = xz + wy;
		mat.m10 = xy + wz;
		mat.m11 = 1.0 - (xx + zz);
		mat.m12 = yz - wx;
		mat.m20 = xz - wy;
		mat.m21 = yz + wx;
		mat.m22 = 1.0 - (xx + yy);

		return mat;
	}

	/**
	 * Sets the axis angle.
	 *
	 * @param mat
	 *            the mat
	 * @param axisAngle
	 *            the axis angle
	 * @return the matrix4d
	 */
	public static Matrix4d setAxisAngle(final Matrix4d mat, final AxisAngle4d axisAngle)
	{
		double x = axisAngle.x;
		double y = axisAngle.y;
		double z = axisAngle.z;
		final double angle = axisAngle.angle;
		double s, c;
		double norm;

		// The axis is normalised, so a zero axis gives NaN. Only the 3x3 rotation is written and
		// other entries are left as they were. Example: angle 0 gives c 1 and omc 0, which is the
		// identity rotation.
		norm = Math.sqrt(x * x + y * y + z * z);
		norm = 1. / norm;
		x *= norm;
		y *= norm;
		z *= norm;

		c = Math.cos(angle);
		s = Math.sin(angle);

		final double omc = 1. - c;
		mat.m00 = c + x * x * omc;
		mat.m11 = c + y * y * omc;
		mat.m22 = c + z * z * omc;

		double tmp1 = x * y * omc;
		double tmp2 = z * s;
		mat.m01 = tmp1 - tmp2;
		mat.m10 = tmp1 + tmp2;
		tmp1 = x * z * omc;
		tmp2 = y * s;
		mat.m02 = tmp1 + tmp2;
		mat.m20 = tmp1 - tmp2;
		tmp1 = y * z * omc;
		tmp2 = x * s;
		mat.m12 = tmp1 - tmp2;
		mat.m21 = tmp1 + tmp2;

		return mat;
	}
}
