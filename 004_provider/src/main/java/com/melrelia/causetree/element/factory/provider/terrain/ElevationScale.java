/*
 * Converts between raw grid positions of an Elevation heightmap and world units: heights are
 * multiplied by a vertical scale, grid indices by a horizontal scale, and world positions are
 * divided back and truncated to grid cells. Point lookups, slope measures and bilinear
 * interpolation all read these two mutable scales, so a setter call changes every later result.
 * The position-based overloads map world x and z to a cell with getRawCoordinate and then delegate
 * to the short-index overloads.
 */
package com.melrelia.causetree.element.factory.provider.terrain;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElevationScale {
    private static final Logger LOGGER = LoggerFactory.getLogger(ElevationScale.class);

    /**
     * Multiplier from raw elevation values to world heights.
     */
    private float worldVerticalScale;
    /**
     * World distance between adjacent grid points, and the divisor that maps world positions back
     * to cells.
     */
    private float worldHorizontalScale;

    public ElevationScale() {
        // Horizontal scale 1 makes world positions equal raw grid indices.
        this(0.00076293945f, 1f);
    }

    public ElevationScale(float vScale, float hScale) {
        this.worldVerticalScale = vScale;
        this.worldHorizontalScale = hScale;
    }

    public float getAltitude(Elevation elevation, short x, short z) {
        return elevation.getElevationAt(x, z) * worldVerticalScale;
    }

    public float getMaxAltitude(Elevation elevation) {
        // Element 1 of the returned point is treated as the height and scaled like any other
        // elevation.
        return elevation.getMaxElevationPoint()[1] * worldVerticalScale;
    }

    public float getMinAltitude(Elevation elevation) {
        return elevation.getMinElevationPoint()[1] * worldVerticalScale;
    }

    public float getVerticalScale() {
        return worldVerticalScale;
    }

    public float getHorizontalScale() {
        return worldHorizontalScale;
    }

    public float[] getCoordinate(Elevation elevation, int index) {
        short[] coord = elevation.getCoordinate(index);
        return new float[]{(float) coord[0] * worldHorizontalScale, (float) coord[1] * worldHorizontalScale};
    }

    public short[] getRawCoordinate(double x, double z) {
        // Casting truncates toward zero, so x = 3.7 with horizontal scale 1 gives cell 3; cells 0
        // through 257 are accepted, and anything else logs an error and returns null.
        short xS = (short) (x / worldHorizontalScale);
        short zS = (short) (z / worldHorizontalScale);

        if (xS < 0 || xS > 257 || zS < 0 || zS > 257) {
            LOGGER.error("coordinates outside of elevation array");
            return null;
        }

        short[] coord = new short[]{xS, zS};
        return coord;
    }

    public float getAltitude(Elevation elevation, int index) {
        return elevation.getElevationAt(index) * worldVerticalScale;
    }

    public float getRoundedAltitude(Elevation elevation, double x, double z) {
        short[] coords = getRawCoordinate(x, z);
        if(null == coords){
            LOGGER.error("coordinates outside of elevation array");
            return 0f;
        }
        // Uses the truncated cell's own height with no blending; getInterpolatedAltitude gives a
        // blended value.
        return getAltitude(elevation, coords[0], coords[1]);
    }

    public void setVerticalScale(float f) {
        worldVerticalScale = f;
    }

    public void setHorizontalScale(float f) {
        worldHorizontalScale = f;
    }

    public float getSlope(Elevation elevation, float x, float z) {
        short[] coords = getRawCoordinate(x, z);
        if(null == coords){
            LOGGER.error("coordinates outside of elevation array");
            return 0f;
        }
        return getSlope(elevation, coords[0], coords[1]);
    }

    public float getSlope(Elevation elevation, short x, short z) {
        float hC = getAltitude(elevation, x, z);
        float hW = 0, hS = 0, hE = 0, hN = 0;
        // Only cells 2 through 255 on both axes are measured; any other cell reports 0 before a
        // neighbour is read.
        if (x <= 1 || z <= 1 || x >= 256 || z >= 256)
            return 0f;

        hW = getAltitude(elevation, (short) (x - 1), z);
        hS = getAltitude(elevation, x, (short) (z - 1));
        hE = getAltitude(elevation, (short) (x + 1), z);
        hN = getAltitude(elevation, x, (short) (z + 1));

        float diff_w = hC - hW;
        float diff_s = hC - hS;
        float diff_e = hC - hE;
        float diff_n = hC - hN;
        // Only the steepest of the four height differences counts, whatever its direction.
        float maxDiff = Math.max(Math.max(Math.abs(diff_w), Math.abs(diff_e)), Math.max(Math.abs(diff_s), Math.abs(diff_n)));
        if (maxDiff == 0)
            return 0f;

        // Gives a value between 0 and 1 that shrinks as the drop grows: with horizontal scale 1
        // and maxDiff 1, atan(1) is pi/4, giving 0.5, while a tiny maxDiff gives nearly 1; a
        // perfectly flat cell already returned 0 above.
        float slope = (float) (Math.atan(worldHorizontalScale / maxDiff) / (Math.PI / 2));

        if (slope > 1)
            slope = 1f;
        else if (slope < 0)
            slope = 0f;
        return slope;
    }

    public float[] getNeighborSlopes(Elevation elevation, float x, float z) {
        short[] coords = getRawCoordinate(x, z);
        if(null == coords){
            LOGGER.error("coordinates outside of elevation array");
            return null;
        }
        return getNeighborSlopes(elevation, coords[0], coords[1]);
    }

    public float[] getNeighborSlopes(Elevation elevation, short x, short z) {
        float[] slopeFactors = new float[4];
        Arrays.fill(slopeFactors, 0.0f);
        float h = getAltitude(elevation, x, z);
        float w = 0, s = 0, e = 0, n = 0;

        // Same border rule as getSlope: outside cells 2 to 255 the four zeros are returned.
        if (x <= 1 || z <= 1 || x >= 256 || z >= 256)
            return slopeFactors;

        w = getAltitude(elevation, (short) (x - 1), z);
        s = getAltitude(elevation, x, (short) (z - 1));
        e = getAltitude(elevation, (short) (x + 1), z);
        n = getAltitude(elevation, x, (short) (z + 1));

        LOGGER.debug("w:" + w + ", s:" + s + ", e:" + e + ", n:" + n);
        // Each difference is positive when the centre is higher than that neighbour.
        float diff_w = h - w;
        float diff_e = h - e;
        float diff_n = h - n;
        float diff_s = h - s;

        // scale each non-zero height difference by the horizontal grid spacing
        if (diff_w != 0) {
            // Skipping zero differences keeps them exactly 0 even when the horizontal scale is 0,
            // where 0/0 would give NaN.
            diff_w = diff_w / worldHorizontalScale;
        }
        if (diff_e != 0) {
            diff_e = diff_e / worldHorizontalScale;
        }
        if (diff_n != 0) {
            diff_n = diff_n / worldHorizontalScale;
        }
        if (diff_s != 0) {
            diff_s = diff_s / worldHorizontalScale;
        }

        // The result is ordered west, north, east, south, unlike the order the differences were
        // computed in.
        slopeFactors = new float[]{diff_w, diff_n, diff_e, diff_s};
        LOGGER.debug("slope factors:" + Arrays.toString(slopeFactors));
        return slopeFactors;
    }

    public float[] generateWorldTexCoords() {
        // One s,t pair per point of a 257 by 257 grid, stored at index 2 * (x * 257 + z).
        float[] texCoords = new float[257 * 257 * 2];
        // With step 1/257 the last coordinate reached is 256/257, not 1.
        float step = 1f / 257f;

        LOGGER.debug("horizontal texture coords step:" + step);

        int index = 0;
        float s = 0, t = 0;
        for (short x = 0; x < 257; x++) {
            // s follows z and restarts on every x row, while t follows x; for example x = 1, z = 0
            // lands at index 514 with s = 0 and t = 1/257.
            s = 0;
            for (short z = 0; z < 257; z++) {
                LOGGER.debug(index + " s:" + s + ", t:" + t);
                texCoords[index] = s;
                texCoords[index + 1] = t;
                s += step;
                index += 2;
            }
            t += step;
        }
        return texCoords;
    }

    /**
     * Reads the corners at sX + 1 and sZ + 1, so the floored cell must leave room for them. For
     * example, if the sX edge is 0, the sX + 1 edge is 4, and both factors are 0.5, the two z-edge
     * points are 0 and 4, and blending them along x gives 2.
     */
    public float getInterpolatedAltitude(Elevation elevation, double x, double z) {

        // Find square around x and z
        int sX = (int) Math.floor(x / worldHorizontalScale);
        int sZ = (int) Math.floor(z / worldHorizontalScale);

        // These are the position inside the cell, from 0 up to just under 1: x = 2.5 with
        // horizontal scale 1 gives sX = 2 and factorX = 0.5.
        float factorX = (float) (x - (sX * worldHorizontalScale)) / worldHorizontalScale;
        float factorZ = (float) (z - (sZ * worldHorizontalScale)) / worldHorizontalScale;

        // y values of the corners of the square
        float[] yArray = new float[4];
        float[] yArrayNew = new float[4];

        // Corners are read in the order (sX,sZ), (sX,sZ+1), (sX+1,sZ+1), (sX+1,sZ), with the int
        // cells narrowed to short.
        yArray[0] = elevation.getElevationAt((short)sX, (short)sZ) * worldVerticalScale;
        yArray[1] = elevation.getElevationAt((short)sX, (short)(sZ + 1)) * worldVerticalScale;
        yArray[2] = elevation.getElevationAt((short)(sX + 1), (short)(sZ + 1)) * worldVerticalScale;
        yArray[3] = elevation.getElevationAt((short)(sX + 1), (short)sZ) * worldVerticalScale;

        // Interpolate along the two z edges
        yArrayNew[0] = (yArray[1] - yArray[0]) * factorZ + yArray[0];
        // This runs from yArray[3] at factorZ 0 to yArray[2] at factorZ 1, so both edge points sit
        // at the same z.
        yArrayNew[2] = (yArray[3] - yArray[2]) * (1f - factorZ) + yArray[2];

        // Blend the two z-edge points along x
        return (yArrayNew[2] - yArrayNew[0]) * factorX + yArrayNew[0];
    }
}
