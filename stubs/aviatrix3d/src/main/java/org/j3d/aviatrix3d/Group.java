// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.j3d.aviatrix3d.picking.PickRequest;
import org.j3d.aviatrix3d.rendering.BoundingVolume;
import org.j3d.maths.vector.Matrix4d;

/** A node holding child nodes (null children allowed, each node has at most one parent). */
public class Group extends Node {
	final List<Node> children = new ArrayList<>();

	public void addChild(Node child) {
		if (child != null) {
			if (child.parent != null)
				throw new AlreadyParentedException();
			child.parent = this;
			if (isLive())
				child.setLive(true);
		}
		children.add(child);
	}

	public void removeAllChildren() {
		for (Node n : children)
			if (n != null) {
				n.parent = null;
				if (isLive())
					n.setLive(false);
			}
		children.clear();
	}

	public int numChildren() {
		return children.size();
	}

	/** The child at index; null one past the last child. */
	public Node getChild(int index) {
		return index == children.size() ? null : children.get(index);
	}

	@Override
	public void setLive(boolean state) {
		if (changeLive(state))
			live(state, children.toArray());
	}

	/**
	 * Tests the request's point (pickGeometryType 1), ray (2, destination is the direction) or
	 * line segment (3) against the bounds of the pickable shapes below this group, in this group's
	 * parent space. Sort type 1 (all) and 3 (ordered) give a list of paths, 2 (any) and
	 * 4 (closest) one path; additionalData gets the distance of the first hit.
	 */
	public void pickSingle(PickRequest req) {
		List<SceneGraphPath> found = new ArrayList<>();
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		pick(req, new ArrayList<>(), m, found);
		int sort = req.pickSortType;
		boolean one = sort == 2 || sort == 4;
		if (sort > 2)
			found.sort(Comparator.comparingDouble(p -> p.distance));
		req.pickCount = one ? Math.min(1, found.size()) : found.size();
		req.additionalData = found.isEmpty() ? 0 : found.get(0).distance;
		req.foundPaths = found.isEmpty() ? null : one ? found.get(0) : found;
	}

	private void pick(PickRequest req, List<Node> path, Matrix4d parent, List<SceneGraphPath> found) {
		if ((pickMask & req.pickType) == 0)
			return;
		Matrix4d m = parent;
		if (this instanceof TransformGroup) {
			m = new Matrix4d();
			m.mul(parent, ((TransformGroup) this).transform);
		}
		path.add(this);
		for (Node n : children)
			if (n instanceof Group)
				((Group) n).pick(req, path, m, found);
			else if (n instanceof Shape3D && (n.pickMask & req.pickType) != 0 && ((Shape3D) n).geometry != null) {
				float d = hit(req, m, ((Shape3D) n).geometry.getBounds());
				if (d >= 0) {
					path.add(n);
					found.add(new SceneGraphPath(path.toArray(new Node[0]), m, d));
					path.remove(path.size() - 1);
				}
			}
		path.remove(path.size() - 1);
	}

	/** Distance along the pick geometry to the box, or -1 when missed. */
	private static float hit(PickRequest req, Matrix4d m, BoundingVolume b) {
		int type = req.pickGeometryType;
		if (b == null || type < 1 || type > 3)
			return -1;
		float[] min = new float[3], max = new float[3], d = new float[3];
		b.getExtents(min, max);
		if (type > 1)
			for (int i = 0; i < 3; i++)
				d[i] = type == 2 ? req.destination[i] : req.destination[i] - req.origin[i];
		Matrix4d inv = new Matrix4d();
		if (!SceneGraphPath.invert(m, inv))
			return -1;
		double[] o = apply(inv, req.origin, 1), v = apply(inv, d, 0);
		double lo = 0, hi = type == 2 ? Double.MAX_VALUE : 1;
		for (int i = 0; i < 3; i++) {
			if (Math.abs(v[i]) < 1e-12) {
				if (o[i] < min[i] || o[i] > max[i])
					return -1;
			} else {
				double a = (min[i] - o[i]) / v[i], c = (max[i] - o[i]) / v[i];
				lo = Math.max(lo, Math.min(a, c));
				hi = Math.min(hi, Math.max(a, c));
			}
		}
		return lo <= hi ? (float) (lo * Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2])) : -1;
	}

	private static double[] apply(Matrix4d m, float[] p, double w) {
		return new double[] { m.m00 * p[0] + m.m01 * p[1] + m.m02 * p[2] + m.m03 * w,
				m.m10 * p[0] + m.m11 * p[1] + m.m12 * p[2] + m.m13 * w,
				m.m20 * p[0] + m.m21 * p[1] + m.m22 * p[2] + m.m23 * w };
	}
}
