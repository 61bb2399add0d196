package com.melrelia.causetree.element.factory.provider.terrain;

import java.util.Arrays;

/**
 * Represents a node on the tree. The root node is the original quad, all other child nodes are descendents of this.
 */
class Node
{
    /**
     * Shared terrain state: geometry from every node is written into its buffers, counters and
     * pending triangle points.
     */
    private final NodeTerrain node;

    // These constants point to array indexes in: indexes, highs, corners, childNodes
    private static final int SE = 0;

    private static final int NE = 1;

    private static final int SW = 2;

    private static final int NW = 3;

    /**
     * Corner constants 0 to 3 are shared by indexes, highs, corners and childNodes; side constants
     * 4 to 7 fit corners but not childNodes, which has length 4; C fits only indexes and highs.
     */
    private static final int W = 4;

    private static final int S = 5;

    private static final int E = 6;

    private static final int N = 7;

    private static final int C = 8;

    // The depth of the node in the node.tree
    private int level;

    // The width of this quad
    private int width;

    // The centre of this quad on the height map
    private int x, z;

    // The height map index of every point on this node
    int indexes[] = new int[9];

    // The height of every point on this node
    float[] highs = new float[9];

    // Which corners and sides of this quad are enabled
    private boolean corners[] = new boolean[8];

    // Child nodes of this node
    private Node childNodes[] = new Node[4];

    // True if this node is drawn as a leaf
    private boolean isLeaf;

    // node.width / 2
    private int w2;

    // node.width / 4
    private int w4;

    // The current divisor which determines how close the eye can get before sub-dividing
    private float subDivisor;

    /**
     * @param nodeTerrain The terrain this node belongs to
     * @param width       The rounded width of this quad
     * @param level       The current tree level
     * @param x           The x offset of the centre of this quad
     * @param z           The z offset of the centre of this quad
     */
    public Node(NodeTerrain nodeTerrain,
                int width,
                int level,
                int x,
                int z)
    {
        this.node = nodeTerrain;
        this.level = level;
        this.x = x;
        this.z = z;
        this.width = width;
        // Integer division: width 16 gives w2 8 and w4 4, and width 1 gives 0 for both.
        this.w2 = width / 2;
        this.w4 = w2 / 2;

        //Create the height map indexes for this node.
        indexes[C] = node.elevation.getIndex((short) x, (short) z);

        // West is x + w2 and east is x - w2, so x grows westward; coordinates are narrowed to
        // short before the lookup.
        indexes[N] = node.elevation.getIndex((short) x, (short) (z + w2)); // NORTH = height map index (w/2)n.
        indexes[W] = node.elevation.getIndex((short) (x + w2), (short) z); // WEST = height map index (w/2)w.
        indexes[S] = node.elevation.getIndex((short) x, (short) (z - w2)); // SOUTH = height map index (w/2)s.
        indexes[E] = node.elevation.getIndex((short) (x - w2), (short) z); // EAST = height map index (w/2)e.

        indexes[NW] = node.elevation.getIndex((short) (x + w2), (short) (z + w2));// NORTH-WEST = height map index (w/2)n + (w/2)w

        indexes[NE] = node.elevation.getIndex((short) (x - w2), (short) (z + w2));// NORTH-EAST = height map index (w/2)n + (w/2)e
        indexes[SW] = node.elevation.getIndex((short) (x + w2), (short) (z - w2));// SOUTH-WEST = height map index (w/2)s + (w/2)w
        indexes[SE] = node.elevation.getIndex((short) (x - w2), (short) (z - w2));// SOUTH-EAST = height map index (w/2)s + (w/2)e.

        // Look up the altitude of every point of this quad.
        highs[C] = node.elevationScale.getAltitude(node.elevation, indexes[C]);

        highs[NW] = node.elevationScale.getAltitude(node.elevation, indexes[NW]);
        highs[W] = node.elevationScale.getAltitude(node.elevation, indexes[W]);
        highs[SW] = node.elevationScale.getAltitude(node.elevation, indexes[SW]);
        highs[S] = node.elevationScale.getAltitude(node.elevation, indexes[S]);
        highs[SE] = node.elevationScale.getAltitude(node.elevation, indexes[SE]);
        highs[E] = node.elevationScale.getAltitude(node.elevation, indexes[E]);
        highs[NE] = node.elevationScale.getAltitude(node.elevation, indexes[NE]);
        highs[N] = node.elevationScale.getAltitude(node.elevation, indexes[N]);

        // Get the horizontal locations of the quad
        float hX = x * node.elevationScale.getHorizontalScale();
        float hZ = z * node.elevationScale.getHorizontalScale();
        float hWidth = width * node.elevationScale.getHorizontalScale();

        // Horizontal (x/z) distance from the eye to the quad centre
        float distance = (float) Math.abs(hX - node.viewPosition[0]) + (float) Math.abs(hZ - node.viewPosition[2]);
        // Distance is measured as |dx| + |dz| on the horizontal plane only; height is ignored. For
        // example, a distance of 400 with hWidth 10 gives 400 / 80 = 5, so the quad is not split,
        // while a distance of 60 gives 0.75 and it is split.
        subDivisor = distance / (hWidth * 8);

        // Using the sub-divisor set value to determine if any further sub-dividing of this quad may be done.
        if (subDivisor > 1.0f)
        {
            // The constructor builds the whole subtree recursively, so a far quad ends its branch
            // here with no children.
            deleteNode(); // We do not create any new nodes from this quad.
        }
        else // Add new quads (sub-divide)
        {
            // maxLevel ends the recursion even when the eye is close enough to split further.
            if (level < node.maxLevel)
            {
                //The node size halved because it will be distributed into 4 smaller quads.
                this.childNodes[NW] = new Node(node, w2, level + 1, x + w4, z + w4);
                this.childNodes[SW] = new Node(node, w2, level + 1, x + w4, z - w4);
                this.childNodes[SE] = new Node(node, w2, level + 1, x - w4, z - w4);
                this.childNodes[NE] = new Node(node, w2, level + 1, x - w4, z + w4);
            }
        }
    }

    /**
     * Load this node.tree into its vertex lists and index list. Recursive method.
     */
    public boolean buildGeometry()
    {
        // Reset the corners for this quad
        Arrays.fill(corners, true);
        isLeaf = false;

        // At maxLevel no children are visited, all four corners stay true and the node is drawn as
        // a leaf.
        if (level < node.maxLevel)
        {
            //===== build geometry for each northwest, southwest, southeast and northeast child tree =====

            if (childNodes[NW] != null)
            {
                // buildGeometry always returns false, so a quarter that has a child is switched
                // off here and left for the child to draw; only quarters without a child are drawn
                // by this node.
                corners[NW] = childNodes[NW].buildGeometry();
            }
            if (childNodes[SW] != null)
            {
                corners[SW] = childNodes[SW].buildGeometry();
            }
            if (childNodes[SE] != null)
            {
                corners[SE] = childNodes[SE].buildGeometry();
            }
            if (childNodes[NE] != null)
            {
                corners[NE] = childNodes[NE].buildGeometry();
            }
        }
        else
        {
            // ===== no more child trees to process ===
            isLeaf = true;//reached last node.tree
        }

        // Only build triangles when at least one corner is enabled.
        if (corners[NW] || corners[SW] || corners[SE] || corners[NE])
        {

            // If all four corners are enabled this node is drawn as a leaf.
            if (corners[NW])
            {
                if (corners[SW])
                {
                    if (corners[SE])
                    {
                        if (corners[NE])
                        {

                            //Reached the leaf.
                            isLeaf = true;
                        }
                    }
                }
            }

            // Create the triangles of this quad
            calculateTriangles();
        }

        // Returning false tells the parent that this quarter is covered by this node's own
        // triangles.
        return false;

    }

    /**
     * @return The children of this node
     */
    public Node[] getChildNodes()
    {
        return childNodes;
    }

    /**
     * Deletes all descendants of this node from the node.tree.
     */
    public void deleteNode()
    {
        // Recursively remove all children nodes.
        for (Node n : getChildNodes())
        {
            if (n != null)
            {
                n.deleteNode();
                n = null;
            }
        }

        // Set all the children references to null
        for (int d = 0; d < childNodes.length; d++)
        {
            // Clearing the references drops the whole subtree below this node.
            childNodes[d] = null;
        }
    }

    /**
     * Create the geometry to create the triangles in the node.tree.
     * <p/>
     * The sides of this quad are checked against the neighbour nodes. If a neighbour lies on a coarser level
     * the height of the shared side point is interpolated from the neighbour's corners.
     * <p/>
     */
    private void calculateTriangles()
    {
        // On a node that is not a leaf, a side point is dropped when both quarters beside it
        // belong to children, because those children draw that edge.
        if (!isLeaf)
        {
            if (!corners[NE] && !corners[NW])
            {
                corners[N] = false;
            }
        }

        if (!isLeaf)
        {
            if (!corners[SE] && !corners[NE])
            {
                corners[E] = false;
            }
        }

        if (!isLeaf)
        {
            if (!corners[SW] && !corners[SE])
            {
                corners[S] = false;
            }
        }

        if (!isLeaf)
        {
            if (!corners[NW] && !corners[SW])
            {
                corners[W] = false;
            }
        }

        int neighborIndex = -1;
        Node neighborNode;

        // ============ WEST neighbor QUAD ===============
        if (corners[W])
        {
            neighborNode = getNeighborNode(W);
            // Only a neighbour on a coarser level needs the side point moved. Its edge has no
            // vertex there, so the height is set onto the neighbour's edge line to avoid a crack.
            if (neighborNode != null && neighborNode.level < level)
            {

                // The neighbour lies on a coarser level
                neighborIndex = neighborNode.indexes[C];// the centre index of the neighbor quad

                // Check which diagonal neighbours are the same quad as the neighbour
                Node tmpNode1 = getNeighborNode(NW);
                Node tmpNode2 = getNeighborNode(SW);

                // If only the SW diagonal resolves to the same coarse quad, this point lies on the
                // northern half of the neighbour's east edge; if only NW does, it lies on the
                // southern half. If both or neither do, the height is left as read from the map.
                if ((tmpNode1 == null || (tmpNode1 != null && neighborIndex != tmpNode1.indexes[C]))
                        && (tmpNode2 != null && neighborIndex == tmpNode2.indexes[C]))
                {
                    highs[W] = neighborNode.getInterpolatedHeight(E, NE);
                }
                else if ((tmpNode2 == null || (tmpNode2 != null && neighborIndex != tmpNode2.indexes[C]))
                        && (tmpNode1 != null && neighborIndex == tmpNode1.indexes[C]))
                {
                    highs[W] = neighborNode.getInterpolatedHeight(E, SE);
                }
            }
        }
        // ===============================================
        // ============ SOUTH neighbor QUAD ==============
        if (corners[S])
        {
            neighborNode = getNeighborNode(S);
            if (neighborNode != null && neighborNode.level < level)
            {

                // The neighbour lies on a coarser level
                neighborIndex = neighborNode.indexes[C];// the centre index of the neighbor quad

                // Check which diagonal neighbours are the same quad as the neighbour
                Node tmpNode1 = getNeighborNode(SW);
                Node tmpNode2 = getNeighborNode(SE);

                if ((tmpNode1 == null || (tmpNode1 != null && neighborIndex != tmpNode1.indexes[C]))
                        && (tmpNode2 != null && neighborIndex == tmpNode2.indexes[C]))
                {
                    // The south, east and north sides follow the same rule as the west, turned to
                    // face their own neighbour.
                    highs[S] = neighborNode.getInterpolatedHeight(N, NW);
                }
                else if ((tmpNode2 == null || (tmpNode2 != null && neighborIndex != tmpNode2.indexes[C]))
                        && (tmpNode1 != null && neighborIndex == tmpNode1.indexes[C]))
                {
                    highs[S] = neighborNode.getInterpolatedHeight(N, NE);
                }
            }
        }
        // ===============================================
        // ============ EAST neighbor QUAD ===============
        if (corners[E])
        {
            neighborNode = getNeighborNode(E);
            if (neighborNode != null && neighborNode.level < level)
            {

                // The neighbour lies on a coarser level
                neighborIndex = neighborNode.indexes[C];// the centre index of the neighbor quad

                // Check which diagonal neighbours are the same quad as the neighbour
                Node tmpNode1 = getNeighborNode(SE);
                Node tmpNode2 = getNeighborNode(NE);

                if ((tmpNode1 == null || (tmpNode1 != null && neighborIndex != tmpNode1.indexes[C]))
                        && (tmpNode2 != null && neighborIndex == tmpNode2.indexes[C]))
                {
                    highs[E] = neighborNode.getInterpolatedHeight(W, SW);
                }
                else if ((tmpNode2 == null || (tmpNode2 != null && neighborIndex != tmpNode2.indexes[C]))
                        && (tmpNode1 != null && neighborIndex == tmpNode1.indexes[C]))
                {
                    highs[E] = neighborNode.getInterpolatedHeight(W, NW);
                }
            }
        }
        // ===============================================
        // ============ NORTH neighbor QUAD ==============
        if (corners[N])
        {
            neighborNode = getNeighborNode(N);
            if (neighborNode != null && neighborNode.level < level)
            {
                // The neighbour lies on a coarser level
                neighborIndex = neighborNode.indexes[C];// the centre index of the neighbor quad

                // Check which diagonal neighbours are the same quad as the neighbour
                Node tmpNode1 = getNeighborNode(NE);
                Node tmpNode2 = getNeighborNode(NW);

                if ((tmpNode1 == null || (tmpNode1 != null && neighborIndex != tmpNode1.indexes[C]))
                        && (tmpNode2 != null && neighborIndex == tmpNode2.indexes[C]))
                {
                    highs[N] = neighborNode.getInterpolatedHeight(S, SE);
                }
                else if ((tmpNode2 == null || (tmpNode2 != null && neighborIndex != tmpNode2.indexes[C]))
                        && (tmpNode1 != null && neighborIndex == tmpNode1.indexes[C]))
                {
                    highs[N] = neighborNode.getInterpolatedHeight(S, SW);
                }
            }
        }
        // ===============================================


        // Add the triangles of each quarter of this quad.

        // NW
        if (corners[NW])
        {
            // Each call with corner 2 emits a triangle. This block covers the west side: NW, W, C
            // and then W, SW, C, or a single NW, SW, C triangle when the W point is dropped.
            sortTriangles(indexes[NW], highs[NW], 0);
            if (corners[W])
            {
                sortTriangles(indexes[W], highs[W], 1);
                if (corners[SW])
                {
                    sortTriangles(indexes[C], highs[C], 2);
                    sortTriangles(indexes[W], highs[W], 0);
                    sortTriangles(indexes[SW], highs[SW], 1);
                }
            }
            else
            {
                if (corners[SW])
                {
                    sortTriangles(indexes[SW], highs[SW], 1);
                }
                else
                {
                    sortTriangles(indexes[W], highs[W], 1);
                }
            }
            sortTriangles(indexes[C], highs[C], 2);
        }
        else
        {
            // With the NW corner off, only the W, SW, C triangle is drawn for this side.
            if (corners[W] || corners[SW])
            {
                sortTriangles(indexes[W], highs[W], 0);
                sortTriangles(indexes[SW], highs[SW], 1);
                sortTriangles(indexes[C], highs[C], 2);
            }
        }
        // SW
        if (corners[SW])
        {
            // The SW block covers the south side, SE the east side and NE the north side, each in
            // the same pattern.
            sortTriangles(indexes[SW], highs[SW], 0);
            if (corners[S])
            {
                sortTriangles(indexes[S], highs[S], 1);
                if (corners[SE])
                {
                    sortTriangles(indexes[C], highs[C], 2);
                    sortTriangles(indexes[S], highs[S], 0);
                    sortTriangles(indexes[SE], highs[SE], 1);
                }
            }
            else
            {
                if (corners[SE])
                {
                    sortTriangles(indexes[SE], highs[SE], 1);
                }
                else
                {
                    sortTriangles(indexes[S], highs[S], 1);
                }
            }
            sortTriangles(indexes[C], highs[C], 2);
        }
        else
        {
            if (corners[S] || corners[SE])
            {
                sortTriangles(indexes[S], highs[S], 0);
                sortTriangles(indexes[SE], highs[SE], 1);
                sortTriangles(indexes[C], highs[C], 2);
            }
        }
        // SE
        if (corners[SE])
        {
            sortTriangles(indexes[SE], highs[SE], 0);
            if (corners[E])
            {
                sortTriangles(indexes[E], highs[E], 1);
                if (corners[NE])
                {
                    sortTriangles(indexes[C], highs[C], 2);
                    sortTriangles(indexes[E], highs[E], 0);
                    sortTriangles(indexes[NE], highs[NE], 1);
                }
            }
            else
            {
                if (corners[NE])
                {
                    sortTriangles(indexes[NE], highs[NE], 1);
                }
                else
                {
                    sortTriangles(indexes[E], highs[E], 1);
                }
            }
            sortTriangles(indexes[C], highs[C], 2);
        }
        else
        {
            if (corners[E] || corners[NE])
            {
                sortTriangles(indexes[E], highs[E], 0);
                sortTriangles(indexes[NE], highs[NE], 1);
                sortTriangles(indexes[C], highs[C], 2);
            }
        }
        // NE
        if (corners[NE])
        {
            sortTriangles(indexes[NE], highs[NE], 0);
            if (corners[N])
            {
                sortTriangles(indexes[N], highs[N], 1);
                if (corners[NW])
                {
                    sortTriangles(indexes[C], highs[C], 2);
                    sortTriangles(indexes[N], highs[N], 0);
                    sortTriangles(indexes[NW], highs[NW], 1);
                }
            }
            else
            {
                if (corners[NW])
                {
                    sortTriangles(indexes[NW], highs[NW], 1);
                }
                else
                {
                    sortTriangles(indexes[N], highs[N], 1);
                }
            }
            sortTriangles(indexes[C], highs[C], 2);
        }
        else
        {
            if (corners[N] || corners[NW])
            {
                sortTriangles(indexes[N], highs[N], 0);
                sortTriangles(indexes[NW], highs[NW], 1);
                sortTriangles(indexes[C], highs[C], 2);
            }
        }

    }

    /**
     * @param tC1 Triangle side corner 1 index of this node
     * @param tC2 Triangle side corner 2 index of this node
     * @return The interpolated height between the two points whose index is passed in
     */
    private float getInterpolatedHeight(int tC1, int tC2)
    {
        // Midpoint of the two heights. For example, heights 10 and 14 give 12.
        return (highs[tC1] + highs[tC2]) / 2;
    }

    /**
     * Collects the corners of a triangle in a temporary point array. Once all three corners are set
     * they are passed on to the dynamic mesh.
     *
     * @param posIndex Height map index
     * @param height   The height of the vertex point
     * @param corner   The triangle corner 0, 1 or 2
     */
    private void sortTriangles(final int posIndex, final float height, final int corner)
    {
        // The pending points are stored on the shared terrain, so calls must arrive as corner 0, 1
        // and then 2. A later corner 0 or 1 overwrites the pending point before it is emitted.
        node.pointHeight[corner] = height;
        node.pointIndex[corner] = posIndex;

        // ========================= Triangle rules ============================
        // When all three points (corners) of the triangle have an index we can continue to the next step
        // NOTE: The corner index is an index on the triangle, not the height-map
        if (corner == 2)
        {
            // each of the three points
            for (int c = 0; c < 3; c++)
            {
                // Create the vertex points and texture-coordinates
                setDynamicMesh(node.pointIndex[c], node.pointHeight[c]);
            }
        }
    }

    /**
     * Create the dynamic meshed needed to render the terrain to the MeshData.
     * Each time a new point is indexed against, it is setup in the MeshData vertices, TextureCoordinates and index array.
     */
    private void setDynamicMesh(int index, float height)
    {
        boolean pointAlreadyInVertexArray = false;
        int p = 0;

        // Linear search over every vertex already added. p ends as the vertex position, or as the
        // list size when the index is new, which is where the new vertex is appended.
        for (int i : node.indexList)
        {
            if (i == index)
            {
                // Found the index in the vertex-list already!
                pointAlreadyInVertexArray = true;
                break;
            }
            p++;
        }

        // Strides are 3 floats per vertex, 2 per texture coordinate and 4 per colour. For example,
        // p 5 gives 15, 10 and 20, and height-map index 7 gives 14 and 28.
        final int vIndex = p * 3; // face.vertex index
        final int tIndex = p * 2; // Texture index
        final int cIndex = p * 4; //ColorData index

        final int sT = (index * 2); // static texture index
        final int sC = (index * 4); // static colour index

        // ==================== DYNAMIC MESH =============================================
        if (!pointAlreadyInVertexArray)
        {

            node.dynamicC[cIndex] = node.staticC[sC];
            node.dynamicC[cIndex + 1] = node.staticC[sC + 1];
            node.dynamicC[cIndex + 2] = node.staticC[sC + 2];
            float opacity = node.staticC[sC + 3];
            // Opacity is clamped to the range 0 to 1.
            if (opacity>1) opacity=1; else if (opacity<0) opacity = 0;
            node.dynamicC[cIndex + 3] = opacity;

            node.dynamicT[tIndex] = node.staticT[sT];
            node.dynamicT[tIndex + 1] = node.staticT[sT + 1];

            node.dynamicTCount++;

            node.dynamicV[vIndex] = node.elevationScale.getCoordinate(node.elevation, index)[0];//x-axis
            node.dynamicV[vIndex + 1] = height;//y-axis
            node.dynamicV[vIndex + 2] = node.elevationScale.getCoordinate(node.elevation, index)[1];//z-axis

            node.dynamicVCount++;
            // Adding the index after the arrays are filled keeps indexList in the same order as
            // the dynamic vertices, so later searches return the right p.
            node.indexList.add(index);

        }

        // The index buffer holds the position in the dynamic arrays, not the height-map index, and
        // a shared vertex is referenced again rather than duplicated.
        node.dynamicI[node.dynamicICount] = p;

        node.dynamicICount++;

    }

    /**
     * Return the node using the direction
     *
     * @param neighborDir An index of neighbor quad node to return. These are the direction constants SE to N.
     * @return The neighbor node or null if not found
     */
    public Node getNeighborNode(int neighborDir)
    {
        // Set the deltas to this node
        int tmpX = x, tmpZ = z;

        if (neighborDir == NW)
        {
            // A neighbour of the same size has its centre one full width away.
            tmpX = x + width;
            tmpZ = z + width;
        }
        else if (neighborDir == W)
        {
            tmpX = x + width;
        }
        else if (neighborDir == SW)
        {
            tmpX = x + width;
            tmpZ = z - width;
        }
        else if (neighborDir == S)
        {
            tmpZ = z - width;
        }
        else if (neighborDir == SE)
        {
            tmpX = x - width;
            tmpZ = z - width;
        }
        else if (neighborDir == E)
        {
            tmpX = x - width;
        }
        else if (neighborDir == NE)
        {
            tmpX = x - width;
            tmpZ = z + width;
        }
        else if (neighborDir == N)
        {
            tmpZ = z + width;
        }


        int tmpIndex = this.node.elevation.getIndex((short) tmpX, (short) tmpZ);
        // -1 from getIndex marks a position outside the height map.
        if (tmpIndex == -1)
        {//non-existant node
            return null;
        }

        // byteValue keeps only the low 8 bits of each coordinate, and the bit tests below read
        // only those.
        byte tX = Integer.valueOf(tmpX).byteValue();
        byte tZ = Integer.valueOf(tmpZ).byteValue();

        // Store which direction to take to get to this node from the level above.
        // The length of the array is the level of this node.
        // The bits of the coordinates are read from the most significant one downwards.

        int tmpShift = (int) Math.pow(2, this.node.maxLevel);
        // The path is never longer than this node's depth. At level 0 it is empty, and the root is
        // returned.
        int direction[] = new int[this.level];
        Arrays.fill(direction, -1);

        // Bits are read from 2^maxLevel downwards, one per level. For example, with maxLevel 3 a
        // level-2 node tests the bits 8 and 4.
        for (int i = 0; tmpShift > 0 && i < direction.length; tmpShift >>= 1, i++)
        {
            if (((tmpShift & tX) != 0) && ((tmpShift & tZ) != 0))
            {// == 11
                direction[i] = NW;
            }
            else
            {
                if (((tmpShift & tX) == 0) && ((tmpShift & tZ) != 0))
                {// == 01
                    direction[i] = NE;
                }
                else if (((tmpShift & tX) != 0) && ((tmpShift & tZ) == 0))
                {// == 10
                    direction[i] = SW;
                }
                else if (((tmpShift & tX) == 0) && ((tmpShift & tZ) == 0))
                {// == 00
                    direction[i] = SE;
                }
            }
        }

        StringBuffer sb = new StringBuffer();
        for (int d : direction)
        {
            if (d == SE)
            {
                sb.append("SE ");
            }
            else if (d == NE)
            {
                sb.append("NE ");
            }
            else if (d == SW)
            {
                sb.append("SW ");
            }
            else if (d == NW)
            {
                sb.append("NW ");
            }
            else
            {
                break;
            }
        }

        // Traverse the tree until we have reached node we need to return
        // accoring to the direction list
        Node node = this.node.rootNode;
        for (int d : direction)
        {
            // The walk stops at the first missing child, so the result can be a coarser node than
            // this one; callers tell this from its level.
            if (d == -1 || node.getChildNodes()[d] == null)
            {
                break;
            }
            node = node.getChildNodes()[d];
        }

        return node;
    }
}
