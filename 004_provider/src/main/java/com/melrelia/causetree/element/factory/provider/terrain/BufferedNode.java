/*
 * Builds a view-dependent quadtree over the terrain elevation grid and writes its triangles into
 * the dynamic vertex, texture, colour and index buffers held by the shared BufferedNodeTerrain.
 * Each constructor call samples nine grid points of its square. While the viewer is close enough
 * and the depth limit allows, it also builds four half-size children, so the whole tree exists
 * once the root constructor returns. buildGeometry then walks the tree children first, and each
 * quadrant without a child is triangulated by its parent as a fan around the centre. Edge
 * midpoints that border a coarser node are moved to that node's edge height, found through
 * getNeighborNode, which follows the root path given by coordinate bits.
 */
package com.melrelia.causetree.element.factory.provider.terrain;

import java.util.Arrays;

class BufferedNode
{
//	Size, depth and centre of this quad.
    private int width, level, x, z;
	
	/**
	 * Set by buildGeometry: true at the deepest level or when this node has no children; a
	 * non-leaf drops edge midpoints lying between two child-covered corners in calculateTriangles.
	 */
	private boolean isLeaf;

    
// "Indexes" are the elevation indices of the centre, the edge midpoints and the corners of this quad.
	private final static int SE = 0, NE = 1, SW = 2, NW = 3, W = 4, S = 5, E = 6, N = 7, C = 8;
	/**
	 * The direction constants address indexes and highs (C is 8), and for 0 to 7 also the corners
	 * flags; 0 to 3 also address childNodes.
	 */
	int[] indexes = new int[9];
	
// "Highs" are the altitude values of the "Indexes".
	float[] highs = new float[9];


// Flags for the corners and edges that take part in triangle generation.
	private boolean[] corners = new boolean[8];

	// Precalculated half width and quarter width.
	private int w2, w4;

	// Eye distance relative to the node size; above 1 the node is not subdivided.
	private float subDivisor;

	/**
	 * Shared terrain state: elevation grid, scale, view position, root node, and the buffers and
	 * point slots that every node writes into.
	 */
	private final BufferedNodeTerrain node;

	/**
	 * Children are indexed by NW, SW, SE, NE (0 to 3); a null slot means this node triangulates
	 * that quadrant itself.
	 */
	private BufferedNode[] childNodes = new BufferedNode[4];

	public BufferedNode(BufferedNodeTerrain node, int width, int lvl, int x, int z) 
	{
        this.node = node;
		this.level = lvl;
        this.x = x;
        this.z = z;
		this.width = width;
		// Example: width 16 gives w2 8 and w4 4; midpoints and corners lie w2 from the centre, and
		// the children's centres lie w4 from it.
		this.w2 = width / 2;
		this.w4 = w2 / 2;

		// Setup centre, edge and corner indices.
		indexes[C] = this.node.elevation.getIndex((short) x, (short) (z));
       	// x grows westward and z northward, so N is z + w2 and W is x + w2; coordinates are cast
       	// to short before the lookup.
       	indexes[N] = this.node.elevation.getIndex((short) x, (short) (z + w2));
       	indexes[W] = this.node.elevation.getIndex((short) (x + w2), (short) z);
       	indexes[S] = this.node.elevation.getIndex((short) x, (short) (z - w2));
       	indexes[E] = this.node.elevation.getIndex((short) (x - w2), (short) z);
       	indexes[NW] = this.node.elevation.getIndex((short) (x + w2), (short) (z + w2));
       	indexes[NE] = this.node.elevation.getIndex((short) (x - w2), (short) (z + w2));
       	indexes[SW] = this.node.elevation.getIndex((short) (x + w2), (short) (z - w2));
       	indexes[SE] = this.node.elevation.getIndex((short) (x - w2), (short) (z - w2));

        // Setup altitude values for set indices.
        // Starting with the center altitude
        highs[C] = this.node.elevationScale.getAltitude(this.node.elevation, indexes[C]);

        // Each altitude is read from the same index, so highs[k] matches indexes[k] until
        // calculateTriangles overrides an edge midpoint.
        highs[NW] = this.node.elevationScale.getAltitude(this.node.elevation, indexes[NW]);
        highs[SW] = this.node.elevationScale.getAltitude(this.node.elevation, indexes[SW]);
        
        highs[E] = this.node.elevationScale.getAltitude(this.node.elevation, indexes[E]);
        highs[S] = this.node.elevationScale.getAltitude(this.node.elevation, indexes[S]);
        highs[W] = this.node.elevationScale.getAltitude(this.node.elevation, indexes[W]);
        
        highs[NE] = this.node.elevationScale.getAltitude(this.node.elevation, indexes[NE]);
        highs[N] = this.node.elevationScale.getAltitude(this.node.elevation, indexes[N]);
        highs[SE] = this.node.elevationScale.getAltitude(this.node.elevation, indexes[SE]);
       	
       	/** Adaptive test is here **/

		float realX = x * this.node.elevationScale.getHorizontalScale();
		float realZ = z * this.node.elevationScale.getHorizontalScale();
		float realWidth = width * this.node.elevationScale.getHorizontalScale();
		// Manhattan distance on the horizontal plane between the scaled centre and the viewer;
		// viewPosition[1], the height, is not used.
		float eyeDist = (float) Math.abs(realX - this.node.viewPosition[0]) + (float) Math.abs(realZ - this.node.viewPosition[2]);
		// Example: realWidth 16 and eyeDist 100 give 100 / 128, about 0.78, so the node may split;
		// at eyeDist 200 the ratio is about 1.56 and it stays whole.
		subDivisor = eyeDist / (8.0f * realWidth);
		
		if (subDivisor > 1)
		{
			// childNodes is still all null at this point, so this only leaves the node without
			// children.
			deleteNode();
		}
		else if (lvl < this.node.maxLevel)
		{
			// Each child is half as wide, with its centre a quarter width away, and is built
			// recursively here, so the subtree is complete when this constructor returns.
			childNodes[NW] = new BufferedNode(this.node, w2, lvl + 1 , x + w4, z + w4);
			childNodes[SW] = new BufferedNode(this.node, w2, lvl + 1 , x + w4, z - w4);
			childNodes[SE] = new BufferedNode(this.node, w2, lvl + 1 , x - w4, z - w4);
			childNodes[NE] = new BufferedNode(this.node, w2, lvl + 1 , x - w4, z + w4);
		}
	}

	/**
	 * Triangulates the subtree children first and returns false, which the parent stores as its
	 * flag for this quadrant, so a quadrant covered by a child is left out of the parent's mesh.
	 */
	public boolean buildGeometry() 
	{

		// Missing children leave their corner true; the edge flags W, S, E and N are reset too,
		// because calculateTriangles may have cleared them on an earlier build.
		Arrays.fill(corners, true);
       	isLeaf = false;

       	if (level < node.maxLevel)
       	{
       		if (childNodes[NW] != null)
       			corners[NW] = childNodes[NW].buildGeometry();
       		if (childNodes[SW] != null)
       			corners[SW] = childNodes[SW].buildGeometry();
       		if (childNodes[SE] != null)
       			corners[SE] = childNodes[SE].buildGeometry();
       		if (childNodes[NE] != null)
       			corners[NE] = childNodes[NE].buildGeometry();
       	}
    	else
    	{
    		isLeaf = true;
    	}

		// If all four quadrants have children, nothing is drawn here; with all four free, the node
		// counts as a leaf, so no edge midpoint is dropped.
		if (corners[NW] || corners[SW] || corners[SE] || corners[NE])
		{
			if (corners[NW] && corners[SW] && corners[SE] && corners[NE])
	       		isLeaf = true;
			calculateTriangles();
		}

		return false;
	}

	public BufferedNode[] getChildNodes() 
	{
		return childNodes;
	}

	/**
	 * Recursively clears the whole subtree below this node, leaving all four slots null.
	 */
	public void deleteNode()
	{
        for (BufferedNode node : getChildNodes())
        {
            if (node != null)
            {
                node.deleteNode();
                node = null;
            }
        }
		Arrays.fill(childNodes, null);
	}

	/*
	 *  NW  +N+  NE
	 * 
	 *  +W+  C  +E+
	 * 
	 *  SW  +S+  SE
	 */
	private void calculateTriangles()
	{
		// For a non-leaf node, drop edges whose two neighbouring corners are both inactive.
		if (isLeaf == false)
		{
			// Example: with NE and NW both covered by children, the north midpoint is not used as
			// a fan point.
			if (corners[NE] == true || corners[NW] == true)
			{
				// Do nothing.
			}
			else
				corners[N] = false;
			
			if (corners[NW] == true || corners[SW] == true)
			{
				// Do nothing.
			}
			else
				corners[W] = false;
			
			if (corners[SW] == true || corners[SE] == true)
			{
				// Do nothing.
			}
			else
				corners[S] = false;
			
			if (corners[SE] == true || corners[NE] == true)
			{
				// Do nothing.
			}
			else
				corners[E] = false;
		}
		
		int testLevelIndex = -1;
		BufferedNode testNode = null;

    	// Where a coarser neighbour borders an edge, snap the edge vertex to the neighbour's interpolated height.
        if (corners[W] == true && (testNode = getNeighborNode(W)) != null && testNode.level < level)
        {
        	// testLevelIndex identifies the coarse western node by its centre index; the NW and SW
        	// lookups tell which half of its east edge this node's west edge covers.
        	testLevelIndex = testNode.indexes[C];
			BufferedNode edgeNodeTestN = getNeighborNode(NW);
			BufferedNode edgeNodeTestS = getNeighborNode(SW);

			// If the SW diagonal resolves to the same coarse node but NW does not, this edge is
			// the north half of the coarse east edge, so W takes the mean of its E and NE heights,
			// e.g. 10 and 14 give 12; the mirrored case uses E and SE.
			if ((edgeNodeTestN == null || (edgeNodeTestN != null && testLevelIndex != edgeNodeTestN.indexes[C])) && edgeNodeTestS != null && testLevelIndex == edgeNodeTestS.indexes[C])
        		highs[W] = testNode.getInterpolatedHeight(E, NE);
			else if( ((edgeNodeTestS == null || (edgeNodeTestS != null && testLevelIndex != edgeNodeTestS.indexes[C])))&& edgeNodeTestN != null && testLevelIndex == edgeNodeTestN.indexes[C])
        		highs[W] = testNode.getInterpolatedHeight(E, SE);
        }
        // The south, east and north edges repeat the same test with the directions rotated.
        if (corners[S] == true && (testNode = getNeighborNode(S)) != null && testNode.level < level)
        {
        	testLevelIndex = testNode.indexes[C];

			BufferedNode edgeNodeTestW = getNeighborNode(SW);
			BufferedNode edgeNodeTestE = getNeighborNode(SE);

			if ((edgeNodeTestW == null || (edgeNodeTestW != null && testLevelIndex != edgeNodeTestW.indexes[C])) && edgeNodeTestE != null && testLevelIndex == edgeNodeTestE.indexes[C])
        		highs[S] = testNode.getInterpolatedHeight(N, NW);
			else if( ((edgeNodeTestE == null || (edgeNodeTestE != null && testLevelIndex != edgeNodeTestE.indexes[C]))) && edgeNodeTestW != null && testLevelIndex == edgeNodeTestW.indexes[C])
        		highs[S] = testNode.getInterpolatedHeight(N, NE);
        }
        if (corners[E] == true && (testNode = getNeighborNode(E)) != null && testNode.level < level)
        {
        	testLevelIndex = testNode.indexes[C];
			BufferedNode edgeNodeTestN = getNeighborNode(SE);
			BufferedNode edgeNodeTestS = getNeighborNode(NE);
			if ((edgeNodeTestN == null || (edgeNodeTestN != null && testLevelIndex != edgeNodeTestN.indexes[C])) && edgeNodeTestS != null && testLevelIndex == edgeNodeTestS.indexes[C])
        		highs[E] = testNode.getInterpolatedHeight(W, SW);
			else if( ((edgeNodeTestS == null || (edgeNodeTestS != null && testLevelIndex != edgeNodeTestS.indexes[C]))) && edgeNodeTestN != null && testLevelIndex == edgeNodeTestN.indexes[C])
        		highs[E] = testNode.getInterpolatedHeight(W, NW);
        }
        if (corners[N] == true && (testNode = getNeighborNode(N)) != null && testNode.level < level)
        {
			testLevelIndex = testNode.indexes[C];

			BufferedNode edgeNodeTestW = getNeighborNode(NE);
			BufferedNode edgeNodeTestE = getNeighborNode(NW);
			if ((edgeNodeTestW == null || (edgeNodeTestW != null && testLevelIndex != edgeNodeTestW.indexes[C])) && edgeNodeTestE != null && testLevelIndex == edgeNodeTestE.indexes[C])
        		highs[N] = testNode.getInterpolatedHeight(S, SE);
			else if( ((edgeNodeTestE == null || (edgeNodeTestE != null && testLevelIndex != edgeNodeTestE.indexes[C]))) && edgeNodeTestW != null && testLevelIndex == edgeNodeTestW.indexes[C])
        		highs[N] = testNode.getInterpolatedHeight(S, SW);
        	
        }
        
        // Four fan blocks follow: the west side from NW to SW, then south, east and north; slot 2
        // is always the centre, so every triangle has C as its last vertex.
        if (corners[NW]== true)
        {
        	sortTriangles(indexes[NW], highs[NW], 0);
        	
        	// With W and SW active the side yields (NW, W, C) and (W, SW, C); with only SW it
        	// yields one triangle (NW, SW, C) spanning the side; otherwise it yields (NW, W, C).
        	if (corners[W] == true)
        	{
        		sortTriangles(indexes[W], highs[W], 1);
    			if (corners[SW] == true)
    			{
            		sortTriangles(indexes[C], highs[C], 2);
            		// Slots 0 and 1 keep their values after slot 2 fires, so these two calls
            		// prepare the second triangle, which the centre call after this block
            		// completes.
            		sortTriangles(indexes[W], highs[W], 0);
                	sortTriangles(indexes[SW], highs[SW], 1);
                }
    		}
        	else if (corners[SW] == true)
        	{
        		sortTriangles(indexes[SW], highs[SW], 1);
        	}
        	else
        	{
        		sortTriangles(indexes[W], highs[W], 1);
        	}
        	sortTriangles(indexes[C], highs[C], 2);
        }
    	else if (corners[W] == true || corners[SW] == true)
    	{
    		// With NW covered by a child, only the southern half of the side is drawn, as (W, SW,
    		// C).
    		sortTriangles(indexes[W], highs[W], 0);
        	
    		sortTriangles(indexes[SW], highs[SW], 1);
    		sortTriangles(indexes[C], highs[C], 2);
    	}

        if (corners[SW] == true)
        {
        	sortTriangles(indexes[SW], highs[SW], 0);
        	
        	if (corners[S] == true)
        	{
        		sortTriangles(indexes[S], highs[S], 1);
        		if (corners[SE] == true)
        		{
            		sortTriangles(indexes[C], highs[C], 2);
            		sortTriangles(indexes[S], highs[S], 0);
                	sortTriangles(indexes[SE], highs[SE], 1);
        		}
        	}
        	else if (corners[SE] == true)
        	{
        		sortTriangles(indexes[SE], highs[SE], 1);
	    	}
        	else
        	{
        		sortTriangles(indexes[S], highs[S], 1);
        	}
        	sortTriangles(indexes[C], highs[C], 2);
        }
    	else if ((corners[S] == true || corners[SE] == true))
    	{
    		sortTriangles(indexes[S], highs[S], 0);
        	
    		sortTriangles(indexes[SE], highs[SE], 1);
    		sortTriangles(indexes[C], highs[C], 2);
    	}
    	
        if (corners[SE] == true)
        {
        	sortTriangles(indexes[SE], highs[SE], 0);
        	
        	if (corners[E] == true)
        	{
        		sortTriangles(indexes[E], highs[E], 1);
    			if (corners[NE] == true)
    			{
            		sortTriangles(indexes[C], highs[C], 2);
            		sortTriangles(indexes[E], highs[E], 0);
                	sortTriangles(indexes[NE], highs[NE], 1);
                }
    		}
        	else if (corners[NE] == true)
        	{
        		sortTriangles(indexes[NE], highs[NE], 1);
        	}
        	else
        	{
        		sortTriangles(indexes[E], highs[E], 1);
        	}
        	sortTriangles(indexes[C], highs[C], 2);
        }
    	else if (corners[E] == true || corners[NE] == true)
    	{
    		sortTriangles(indexes[E], highs[E], 0);
        	
    		sortTriangles(indexes[NE], highs[NE], 1);
    		sortTriangles(indexes[C], highs[C], 2);
    	}
    	
        if (corners[NE] == true)
        {
        	sortTriangles(indexes[NE], highs[NE], 0);
        	
        	if (corners[N] == true)
        	{
        		sortTriangles(indexes[N], highs[N], 1);
    			if (corners[NW] == true)
    			{
            		sortTriangles(indexes[C], highs[C], 2);
            		sortTriangles(indexes[N], highs[N], 0);
                	sortTriangles(indexes[NW], highs[NW], 1);
                }
    		}
        	else if (corners[NW] == true)
        	{
        		sortTriangles(indexes[NW], highs[NW], 1);
        	}
        	else
        	{
        		sortTriangles(indexes[N], highs[N], 1);
        	}
        	sortTriangles(indexes[C], highs[C], 2);
        }
    	else if (corners[N] == true || corners[NW] == true)
    	{
    		sortTriangles(indexes[N], highs[N], 0);
        	
    		sortTriangles(indexes[NW], highs[NW], 1);
    		sortTriangles(indexes[C], highs[C], 2);
    	}
    	}

	 	/**
	 	 * Mean of two of this node's heights, i.e. the linear height at the midpoint between them,
	 	 * read by a finer neighbour.
	 	 */
	 	private float getInterpolatedHeight(int corner1, int corner2)
	    {
	 		return (highs[corner1] + highs[corner2]) / 2.0f;
	    }

 
  // Collects one triangle point; once the third point is set, the triangle is written to the mesh.
  private void sortTriangles(int currentIndex, float currentHigh, int corner)
  {
    // The slots live on the shared terrain object, so calls from any node overwrite them, and a
    // triangle is only right if its slots 0 and 1 are filled before slot 2.
    node.pointHeight[corner] = currentHigh;
    node.pointIndex[corner] = currentIndex;
    
    	if (corner == 2)
    	{
    		for (int count = 0; count < 3; count++)
    		{
      		setDynamicMesh(node.pointIndex[count], node.pointHeight[count]);
    		}
    	}
  }

    /**
     * Appends one index to dynamicI, first adding the vertex data if this grid index has not been
     * seen; a vertex's position in indexList is its buffer slot.
     */
    private void setDynamicMesh(int pointIndex, float currentHigh)
    {
        int pointer = 0;
        boolean found = false;

        /**
         * Check for previously indexed pointIndex
         */
        for (int value: node.indexList)
        {
            // pointer ends at the match position, or at the list size when absent, which is the
            // slot a new vertex gets; the search is linear in the number of vertices so far.
            if (value == pointIndex)
            {
                found = true;
                break;
            }
            pointer++;
        }

        // Example: pointer 2 writes the position at 6 to 8, the texture at 4 to 5 and the colour
        // at 8 to 11; pointIndex 12 reads the static texture at 24 and the colour at 48.
        int dV = (pointer*3);
        int dT = (pointer*2);
        int dC = (pointer*4);
        int sT = (pointIndex*2);
        int sC = (pointIndex*4);
    	
        if (!found)
        {
            node.dynamicC.put(dC, node.staticC[sC]);
            node.dynamicC.put(dC + 1, node.staticC[sC + 1]);
            node.dynamicC.put(dC + 2, node.staticC[sC + 2]);
            // Only the fourth colour component is clamped to 0 to 1; the first three are copied
            // unchanged.
            float color = node.staticC[sC + 3];
            
            if (color > 1f)
            {
                color = 1f;
            }
            else if (color < 0f)
            {
                color = 0f;
            }
            node.dynamicC.put(dC + 3, color);
            node.dynamicT.put(dT, node.staticT[sT]);
            node.dynamicT.put(dT + 1, node.staticT[sT + 1]);
            node.dynamicTCount++;
            // Horizontal position comes from the grid coordinate and the height from currentHigh,
            // so a vertex keeps the height it was given when first added; later calls for the same
            // index only add an index entry.
            node.dynamicV.put(dV, node.elevationScale.getCoordinate(node.elevation, pointIndex)[0]);
        	node.dynamicV.put(dV + 1, currentHigh);
        	node.dynamicV.put(dV + 2, node.elevationScale.getCoordinate(node.elevation, pointIndex)[1]);
        	node.dynamicVCount++;
            node.indexList.add(pointIndex);
        }
        // Every call adds one index, new vertex or not, so each triangle adds three.
        node.dynamicI[node.dynamicICount] = pointer;
        node.dynamicICount++;
    }

 	/**
 	 * Finds the node covering the same-size cell next to this one in the given direction; it
 	 * returns the deepest existing node on that cell's root path, which may be coarser than this
 	 * node, or null if the cell is off the grid.
 	 */
 	public BufferedNode getNeighborNode(int direction)
 	{
        // Offsets are a full width, the distance between centres of equal-size nodes, using the
        // same x-west, z-north convention.
        int newX = x;
        int newZ = z;
        if (direction == NW)
        {
        	newX = x + width;
        	newZ = z + width;
        }
        else if (direction == W)
        {
        	newX = x + width;
        }
        else if (direction == SW)
        {
        	newX = x + width;
        	newZ = z - width;
        }
        else if (direction == S)
        {
        	newZ = z - width;
        }
        else if (direction == SE)
        {
        	newX = x - width;
        	newZ = z - width;
        }
        else if (direction == E)
        {
        	newX = x - width;
        }
        else if (direction == NE)
        {
        	newX = x - width;
        	newZ = z + width;
        }
        else if (direction == N)
        {
        	newZ = z + width;
        }
        int newIndex = node.elevation.getIndex((short) newX, (short) newZ);
        if (newIndex == -1)
        	return null;
        
        // Only the low eight bits of each coordinate are kept for the bit tests below.
        byte bX = Integer.valueOf(newX).byteValue();
        byte bZ = Integer.valueOf(newZ).byteValue();

    	// Derive the child path from the root, one coordinate bit per level.
    	int levelAndWidth = (int) Math.pow(2, node.maxLevel);
		int c = 0;
		// The path has one entry per level above this one, so the search never goes deeper than
		// this node's own level.
		int[] nodes = new int[level];
		Arrays.fill(nodes, -1);
		
		while (levelAndWidth > 0 && c < nodes.length)
		{
			// Example with maxLevel 3 and level 2: bX 12 and bZ 4 test bit 8 (x set, z clear, so
			// SW) and then bit 4 (both set, so NW), giving the path SW, NW.
			if (((levelAndWidth & bX) != 0) && ((levelAndWidth & bZ) != 0))
			{
				nodes[c] = NW;
			}
			else if (((levelAndWidth & bX) == 0) && ((levelAndWidth & bZ) != 0))
			{
				nodes[c] = NE;
			}
			else if (((levelAndWidth & bX) != 0) && ((levelAndWidth & bZ) == 0))
			{
				nodes[c] = SW;
			}
			else if (((levelAndWidth & bX) == 0) && ((levelAndWidth & bZ) == 0))
			{
				nodes[c] = SE;
			}
			levelAndWidth = levelAndWidth >> 1;
			c++;
		}

		StringBuffer nodeSearch = new StringBuffer();

		for (int i : nodes)
		{
			if (i == -1)
				break;
			if (i == SE)
				nodeSearch.append("SE ");
			if (i == NE)
				nodeSearch.append("NE ");
			if (i == SW)
				nodeSearch.append("SW ");
			if (i == NW)
				nodeSearch.append("NW ");
		}

		// Follows the path from the root and stops at the first missing child, so the result is
		// the deepest node that exists there; this relies on node.rootNode already being set.
		BufferedNode result = node.rootNode;
		for (int i : nodes)
		{
   			if (i != -1 && result.getChildNodes()[i] != null)
   				result = result.getChildNodes()[i];
   			else
   				break;
		}

		return result;
 	}
}
