/*
 * Stores a 1025 by 1025 height grid of shorts in a ShortBuffer and converts between flat buffer
 * indices and grid coordinates. The flat index is x*1025+z, so x selects the row and z the column.
 * getIndex and getCoordinate are inverses over 0..1024, and getMirroredIndex maps a coordinate
 * pair to a flipped or transposed index. The class also builds per-vertex texture coordinates and
 * random RGBA colors in the same row order. Only the max/min point accessors are synchronized, and
 * they copy arrays in both directions.
 */
package com.melrelia.causetree.element.factory.provider.terrain;

import com.melrelia.causetree.element.factory.provider.utils.BufferUtils;

import java.nio.ShortBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class creates Elevation data 1025x1025 that has a world scale of 1x1 i.e. world coordinate system scale is 1=1m
 * the provided data is in world coordinate system
 */
public class Elevation1025 implements Elevation {

	 /** The logger for this class */
    private static final Logger LOGGER = LoggerFactory.getLogger(
                                                    Elevation1025.class);

    /**
     * The altitude data storage
     */
    private ShortBuffer shortBuffer;

    /**
     * Cached altitude data that represents the maximum elevation point
     */
    private short[] maxElevationPoint;

    /**
     * Cached altitude data that represents the minimum elevation point
     */
    private short[] minElevationPoint;

    /**
     * Constructor with storage buffer
     * 
     * @param elevationBuffer short buffer for data storage
     */
    public Elevation1025(ShortBuffer elevationBuffer){
    	// Both cached points start as {-1,0,-1} until a setter replaces them.
    	maxElevationPoint = new short[]{-1,0,-1};
        minElevationPoint = new short[]{-1,0,-1};
        shortBuffer = elevationBuffer;
    }

    /**
     * Constructor no storage buffer
     */
    public Elevation1025() {
    	maxElevationPoint = new short[]{-1,0,-1};
        minElevationPoint = new short[]{-1,0,-1};
        // The relative put leaves the buffer position at its end, which does no harm because every
        // other access uses absolute index get and put.
        shortBuffer = BufferUtils.createShortBuffer(1025*1025);
        short[] array = new short[1025*1025];
        Arrays.fill(array, (short) 0);
        shortBuffer.put(array);
	}

	 @Override
    public void setElevationAt(int index, short elevation) {
		 shortBuffer.put(index, elevation);
    }

	 @Override
    public short getElevationAt(int index) {
		  // -1 is the value getIndex returns for coordinates off the grid, so it is logged here
		  // before the read.
		  if (index == -1) {
              LOGGER.error("wrong index - value:" + index);
          }
		 short result = shortBuffer.get(index);
        return result;
    }
    
    @Override
    public void setElevationAt(short x, short y, short z) {
    	int index = getIndex(x, z);
        shortBuffer.put(index, y);
    }

	 @Override
    public short getElevationAt(short x, short z) {
    	int index = getIndex(x, z);
         return shortBuffer.get(index);
    }

	 @Override
    public short[] getCoordinate(int index) {
		 	 
		// Valid flat indices run from 0 to 1025*1025-1 = 1050624, and any index outside that range
		// yields an empty array.
		if(index < 0 || index > ((1025*1025)-1)){
			// one cell can only send back one altitude point
	            LOGGER.error("coordinates of index '" + index + "' outside of elevation array");
	            return new short[0];
	         }

		 short x = (short) Math.floor(index / 1025.0f);
		 // The small offset keeps float rounding from truncating a whole column to one less. For
		 // index 2051, 2051/1025 gives x=2, and (0.000976+0.0001)*1025 gives about 1.10, which
		 // truncates to z=1.
		 short z = (short) (((index / 1025.0f) - x + 0.0001f) * 1025.0f);
	     return new short[]{x, z};
    }
	 
	 @Override
    public int getIndex(int x, int z) {
		 int index=-1;
		// Rows are x and columns are z, so x=2, z=1 gives 2*1025+1 = 2051. Either coordinate
		// outside 0..1024 yields -1.
		if((x>=0 && x<=1024)&&(z>=0 && z<=1024)){
			index = x*1025+z;
		}
         return index;
    }

    @Override
    public short getMaxElevation() {
        return (short) 32767;
    }

    @Override
    public short getMinElevation() {
        return (short) -32768;
    }
    
    /**
     * 512*1025+512 = 525312 is the flat index of grid point x=512, z=512.
     */
    @Override
    public int getCentralIndex() {
    	// center
        return 512*1025+512;
    }

    @Override
    public int getNorthEastEdgeIndex() {
        return 1024;
    }

 
    @Override
    public int getNorthWestEdgeIndex() {
        // 1024*1025+1024 = 1050624 is the last cell, x=1024, z=1024.
        return 1024*1025+1024;
    }

    @Override
    public int getSouthEastEdgeIndex() {
        return 0;
    }
    
    @Override
    public int getSouthWestEdgeIndex() {
        // 1024*1025 is the cell x=1024, z=0.
        return 1024*1025;
    }
    

    @Override
    public int getVerticalResolution() {
        return 64*1024;
    }

    @Override
    public int getHorizontalResolution() {
        return 64*16+1;
    }
    
    
    @Override
    public int getMirroredIndex(int x,int z, Mirror mirror) {
    	// Both coordinates must lie in 0..1024, otherwise -1 is returned, as with getIndex.
    	if((x < 0 || x>=1025) || (z < 0 || z>=1025)){
    		LOGGER.error("coordinates '" + x+","+z  + "' outside of elevation array");
    		return -1;
    	}
           
    	switch (mirror) {
        case HALF_RIGHT:
        	//left right side mirror
        	return ((1024*1025)+1024) - (z * 1025 + x);        	
        case QUATER_LEFT_HORIZONTAL_MIRROR:
        	//bottom up horizontal mirror
        	return ((1024*1025)+1024) - (x*1025 + z);
        case VERTICAL_MIRROR:
        	//left right vertikal mirror
        	return (1024*1025) - z * 1025 + x;
        case QUATER_LEFT:
        	//bottom up vertikal mirror
        	return (1024*1025) - x * 1025 + z;
        case HORIZONTAL_MIRROR:
        	//right left horizontal mirror
        	return (z * 1025 + (1024-x));
        case QUATER_RIGHT:
    		// upper left - lower right horizontal mirror
    		return (x * 1025 + (1024-z));
        // This case uses z as the row (z*1025+x), which is the transpose of getIndex. The next
        // case yields exactly getIndex(x, z).
        case NORMAL:
        	return z * 1025 + x;
        	case QUATER_RIGHT_HORIZONTAL_MIRROR:
    		return x * 1025 + z;
       	default:
    		LOGGER.error("no supported type");
    		break;
        }
        return -1;
    }

    @Override
    public float[] generateWorldTiledTexCoords(float tileFactor) {
    	float[] elevation_1024_1025_T = new float[1025 * 1025 * 2];
    	float horizontalWorldScaleFactor;

        // Make sure the tile factor is positive
        if (tileFactor <= 0) {
        	// A non-positive tile factor would give zero or reversed coordinates, so it is
        	// replaced by 1.
        	tileFactor = 1.0f;
        }

        // step per grid point, so that the tile factor spans the whole terrain
        horizontalWorldScaleFactor = tileFactor / getHorizontalResolution();

        LOGGER.debug("horizontal step:" + horizontalWorldScaleFactor);
        int index = 0;
        float r = 0;
        float s = 0;
        // t loop
        for (int t = 0; t < getHorizontalResolution(); t++) {
            r = 0;
            // r loop
            for (int u = 0; u < getHorizontalResolution(); u++) {
                // Each grid point gets an (r, s) pair. r advances along the inner loop and s along
                // the outer loop, so the pair for row t and column u lands at 2*(t*1025+u).
                elevation_1024_1025_T[index] = r;
                elevation_1024_1025_T[index + 1] = s;

                r += horizontalWorldScaleFactor;
                index += 2;
            }
            s += horizontalWorldScaleFactor;
        }
        return elevation_1024_1025_T;
    }

 
    @Override
    public synchronized short[] getMaxElevationPoint() {
        // Both getters and setters clone the array, so neither the caller nor this object can
        // change the other's copy.
        return maxElevationPoint.clone();
    }

 
    @Override
    public synchronized void setMaxElevationPoint(short[] maxElevationPoint) {
        this.maxElevationPoint = maxElevationPoint.clone();
    }

 
    @Override
    public synchronized short[] getMinElevationPoint() {
        return minElevationPoint.clone();
    }

 
    @Override
    public synchronized void setMinElevationPoint(short[] minElevationPoint) {
        this.minElevationPoint = minElevationPoint.clone();
    }
 
    @Override
    public float[] getRandomColors() {
        float[] colors = new float[1025 * 1025 * 4];
        int index = 0;

        // Randomly assign the colors vertex by vertex
        for (short x = 0; x < 1025; x++) {
            for (short z = 0; z < 1025; z++) {
                // Each channel is drawn from [0,1), and alpha is fixed at 1, giving four floats
                // per vertex in row order.
                colors[index] =  (float) Math.random();
                colors[index + 1] = (float) Math.random();
                colors[index + 2] = (float) Math.random();
                colors[index + 3] = 1f;
                index+=4;
            }
        }
        return colors;
    }
    
    @Override
    public float[] getWhiteColors() {
        return null;
    }

    
    @Override
    public float[]  getAlphaSlopeColors(Elevation elevation, ElevationScale elevationScale, float[] direction) {
        return null;
    }

    @Override
    public float[]  getHeightRampInterpolationColors(Elevation elevation, ElevationScale elevationScale, float[] direction) {
        return null;
    }

    
    @Override
    public float[] getSplateColors(Elevation elevation, ElevationScale elevationScale,
            Mipmap mipmap) {
        return null;
    }

}
