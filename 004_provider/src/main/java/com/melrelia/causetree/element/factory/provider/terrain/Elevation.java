package com.melrelia.causetree.element.factory.provider.terrain;

/**
 * Holds elevation data that represents the height field to display
 */
public interface Elevation {

    /**
     * Mirror types
     */
    enum Mirror {
        /**
         * Elevation1025.getMirroredIndex maps each constant to its own formula that turns an
         * in-range (x, z) into a flat index of the 1025-wide buffer. NORMAL uses z as the row (z *
         * 1025 + x), while QUATER_RIGHT_HORIZONTAL_MIRROR uses x as the row, which matches
         * getIndex. HALF_RIGHT subtracts the NORMAL index from the last index 1050624, so (0, 0)
         * maps to the opposite corner.
         */
        HALF_RIGHT, QUATER_LEFT_HORIZONTAL_MIRROR, VERTICAL_MIRROR, QUATER_LEFT,
        /**
         * VERTICAL_MIRROR and QUATER_LEFT flip the row term, giving (1024 - z) * 1025 + x and
         * (1024 - x) * 1025 + z; for example, z = 0 under VERTICAL_MIRROR lands on row 1024. A
         * switch on a null Mirror throws NullPointerException. The mapping is tied to each
         * constant, not to its position, so reordering the constants changes no index.
         */
        HORIZONTAL_MIRROR, QUATER_RIGHT, NORMAL, QUATER_RIGHT_HORIZONTAL_MIRROR
    }

    /**
     * Set the elevation at the given vertex index of the height information.
     *
     * @param index the index for the buffer
     * @param elevation the elevation
     */
    void setElevationAt(int index, short elevation);

    /**
     * Get the elevation at the given vertex index of the height information.
     *
     * @param index the index for the buffer
     * @return The altitude value at the given index
     */
    short getElevationAt(int index);
        
    /**
     * Set the elevation at the given coordinate position by using the x and z
     * index position on the grid, rather than the vertex index of the height
     * information.
     *
     * @param x for index
     * @param y the elevation
     * @param z for index
     */
    void setElevationAt(short x, short y, short z);

    /**
     * Get the elevation at the given coordinate position by using the x and z
     * index position on the grid, rather than the vertex index of the height
     * information.
     *
     * @param x index in x direction for point coordinate
     * @param z index in z direction for point coordinate
     * @return The altitude value at the given location
     */
    short getElevationAt(short x, short z);

    /**
     * Gets the 2D x and z  point coordinate for the elevation at the given coordinates.
     *
     * @param index the index for the elevation
     * @return the point coordinate
     */
    short[] getCoordinate(int index);

    /**
     * Gets the index for the elevation at the given coordinates.
     *
     * @param coordX coordinates x
     * @param coordZ coordinates z
     * @return ths index fot the position
     */
    int getIndex(int coordX, int coordZ);

    /**
     * Get the maximum elevation value possible. This is not the maximum value
     * of the current set of data.
     * 
     * @return maximum elevation value
     */
    short getMaxElevation();

    /**
     * Get the minimum elevation value possible. This is not the minimum value
     * of the current set of data.
     * 
     * @return minimum elevation value
     */
    short getMinElevation();

    /**
     * Get the central index.
     * 
     * @return central index
     */
    int getCentralIndex();

    /**
     * Get the north east edge index.
     * 
     * @return north east edge index
     */
    int getNorthEastEdgeIndex();

    /**
     * Get the north west edge index.
     * 
     * @return north west edge index
     */
    int getNorthWestEdgeIndex();

    /**
     * Get the south east edge index.
     * 
     * @return south east edge index
     */
    int getSouthEastEdgeIndex();

    /**
     * Get the south west edge index.
     * 
     * @return south west edge index
     */
    int getSouthWestEdgeIndex();

    /**
     * Retrieve the total number of points in the vertical direction being used
     * for this demo.
     * 
     * @return the total number of points in the vertical direction
     */
    int getVerticalResolution();

    /**
     * Retrieve the total number of points in the horizontal direction being
     * used for this demo.
     *
     * @return the total number of points in the horizontal direction
     */
    int getHorizontalResolution();

    /**
     * Get the mirrored index of the given half texture
     *
     * @param x the x position
     * @param z the z position
     * @param mirror the mirror type
     * @return the mirrored index
     */
    int getMirroredIndex(int x, int z, Mirror mirror);

    /**
     * Create a simple tiled set of texture coordinates over the given width and
     * depth of the geometry.
     * 
     * @param tileFactor the  tile fctor
     * @return the generated texture coordinates
     */
    float[] generateWorldTiledTexCoords(float tileFactor);

    /**
     * Get the maximum elevation point
     * 
     * @return the maximum elevationoint
     */
    short[] getMaxElevationPoint();

    /**
     * Set the maximum elevation point
     * 
     * @param maxElevationPoint the maximum elevationoint
     */
    void setMaxElevationPoint(short[] maxElevationPoint);

    /**
     * Get the minimum elevation point
     * 
     * @return the minimum elevationoint
     */
     short[] getMinElevationPoint();

    /**
     * Set the minimum elevation point
     * 
     * @param minElevationPoint minimum elevationoint
     */
    void setMinElevationPoint(short[] minElevationPoint);

 
    /**
     * Generate some random colors. This is not for final use and is used
     * only to provide a demo data set.
     * 
     * @return the generated colors for the demo data set
     */
    float[] getRandomColors();

    /**
     * Generate white colors for the demo data set.
     *
     * @return the generated colors for the demo data set
     */
    float[] getWhiteColors();

    /**
     * Generate some lighted colors according to the given light direction.
     * This is useful when the scale used is not large enough to allow normal to
     * grid resolution be used.
     * 
     * @param elevation the altitude data (self)
     * @param elevationScale the altitude scale (scale)
     * @param direction the parrelel light source (direction)
     * @return the interleaved float array of color RGBA data
     */
    float[] getAlphaSlopeColors(Elevation elevation, ElevationScale elevationScale, float[] direction);

    /**
     * Generate some lighted colors according to the given light direction and
     * the height ramps. This is useful when the scale used is not large enough
     * to allow normal to grid resolution be used.
     * 
     * @param elevation the altitude data
     * @param elevationScale the altitude scale
     * @param direction the parrelel light source (direction)
     * @return the interleaved float array of color RGBA data
     */
    float[] getHeightRampInterpolationColors(Elevation elevation, ElevationScale elevationScale, float[] direction);

    /**
     * Use the information about the heights to determine the texture mix
     * ratios. To find a place within the ranges, set up an unnormalized
     * dot product between the vertex normal and the up vector.
     * 
     * @param elevation the altitude data
     * @param elevationScale the altitude data scale
     * @param mipmap the mipmap
     * @return the texture mix ratio for the splits based on height levels
     */
    float[] getSplateColors(Elevation elevation, ElevationScale elevationScale, Mipmap mipmap);

}
