// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d.picking;

/**
 * A pick query and its result, passed to Group.pickSingle. The constant values are the codes the
 * project's picker element uses.
 */
public class PickRequest {
	public static final int PICK_POINT = 1;
	public static final int PICK_RAY = 2;
	public static final int PICK_LINE_SEGMENT = 3;

	public static final int FIND_ALL = -1;
	public static final int FIND_GENERAL = 1;
	public static final int FIND_COLLIDABLES = 2;
	public static final int FIND_VISIBLES = 4;
	public static final int FIND_PROXIMITY = 8;

	public static final int SORT_ALL = 1;
	public static final int SORT_ANY = 2;
	public static final int SORT_ORDERED = 3;
	public static final int SORT_CLOSEST = 4;

	public int pickGeometryType = PICK_POINT;
	public int pickType = FIND_GENERAL;
	public int pickSortType = SORT_ALL;
	public boolean generateVWorldMatrix;
	public float[] origin = new float[3];
	public float[] destination = new float[3];
	public float additionalData;

	/** Results: the number of hits and a SceneGraphPath (or a List of them), null for none. */
	public int pickCount;
	public Object foundPaths;
}
