// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

/**
 * Projection settings of a scene. Aspect ratio 0 means "from the viewport"; field of view is
 * the vertical angle in degrees. Projection type 1 is perspective, 2 orthographic.
 */
public class ViewEnvironment extends SceneGraphObject {
	private final Scene scene;
	private int projection = 1;
	private double fov = 45, aspect, near = 0.1, far = 1000;
	private final double[] ortho = { -1, 1, -1, 1 };

	ViewEnvironment(Scene scene) {
		this.scene = scene;
	}

	public void setProjectionType(int type) {
		if (type != 1 && type != 2)
			throw new IllegalArgumentException("projection type " + type);
		projection = type;
	}

	public void setOrthoParams(double left, double right, double bottom, double top) {
		ortho[0] = left;
		ortho[1] = right;
		ortho[2] = bottom;
		ortho[3] = top;
	}

	public double getFieldOfView() {
		return fov;
	}

	public double getAspectRatio() {
		return aspect;
	}

	public double getNearClipDistance() {
		return near;
	}

	public double getFarClipDistance() {
		return far;
	}

	/** Left, right, bottom, top, near and far of the current projection. */
	public void getViewFrustum(double[] f) {
		if (projection == 2)
			System.arraycopy(ortho, 0, f, 0, 4);
		else {
			Viewport v = scene.viewport;
			double a = aspect > 0 ? aspect : v != null && v.height > 0 ? (double) v.width / v.height : 1;
			f[3] = near * Math.tan(Math.toRadians(fov) / 2);
			f[2] = -f[3];
			f[1] = f[3] * a;
			f[0] = -f[1];
		}
		f[4] = near;
		f[5] = far;
	}
}
