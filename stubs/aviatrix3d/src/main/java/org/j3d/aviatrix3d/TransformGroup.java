// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

import org.j3d.maths.vector.Matrix4d;

public class TransformGroup extends Group {
	final Matrix4d transform = new Matrix4d();

	public TransformGroup() {
		transform.setIdentity();
	}

	public void setTransform(Matrix4d m) {
		transform.set(m);
	}

	public void getTransform(Matrix4d m) {
		m.set(transform);
	}
}
