// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

import org.j3d.maths.vector.Matrix4d;

/** One pick result: the nodes from the picked group down to the shape, and their transform. */
public class SceneGraphPath {
	private final Node[] nodes;
	private final Matrix4d transform;
	final float distance;

	SceneGraphPath(Node[] nodes, Matrix4d transform, float distance) {
		this.nodes = nodes;
		this.transform = transform;
		this.distance = distance;
	}

	public Node[] getNodes() {
		return nodes;
	}

	/** The inverse of the path's local-to-picked-group transform. */
	public void getInverseTransform(Matrix4d m) {
		invert(transform, m);
	}

	/** Gauss-Jordan inverse of m into out; false (out untouched) when m is singular. */
	static boolean invert(Matrix4d m, Matrix4d out) {
		double[][] a = { { m.m00, m.m01, m.m02, m.m03, 1, 0, 0, 0 }, { m.m10, m.m11, m.m12, m.m13, 0, 1, 0, 0 },
				{ m.m20, m.m21, m.m22, m.m23, 0, 0, 1, 0 }, { m.m30, m.m31, m.m32, m.m33, 0, 0, 0, 1 } };
		for (int c = 0; c < 4; c++) {
			int p = c;
			for (int r = c + 1; r < 4; r++)
				if (Math.abs(a[r][c]) > Math.abs(a[p][c]))
					p = r;
			if (Math.abs(a[p][c]) < 1e-12)
				return false;
			double[] t = a[c];
			a[c] = a[p];
			a[p] = t;
			for (int k = 7; k >= c; k--)
				a[c][k] /= a[c][c];
			for (int r = 0; r < 4; r++)
				for (int k = 7; k >= c && r != c; k--)
					a[r][k] -= a[r][c] * a[c][k];
		}
		out.m00 = a[0][4]; out.m01 = a[0][5]; out.m02 = a[0][6]; out.m03 = a[0][7];
		out.m10 = a[1][4]; out.m11 = a[1][5]; out.m12 = a[1][6]; out.m13 = a[1][7];
		out.m20 = a[2][4]; out.m21 = a[2][5]; out.m22 = a[2][6]; out.m23 = a[2][7];
		out.m30 = a[3][4]; out.m31 = a[3][5]; out.m32 = a[3][6]; out.m33 = a[3][7];
		return true;
	}
}
