/*
 * Holds a square grid of 257×257 signed 16-bit elevation samples in a ShortBuffer and converts
 * between a cell index (x*257+z, from getIndex) and (x, z) coordinates. On top of the grid it
 * gives mirrored and rotated index mappings, tiled texture coordinates and several per-vertex RGBA
 * color arrays. Each array uses the same x-outer, z-inner order as the buffer, so entry i matches
 * sample i. The max and min elevation points are kept apart from the buffer behind synchronized
 * accessors and are never recomputed from the samples here; they hold only what a caller sets.
 */
package com.melrelia.causetree.element.factory.provider.terrain;

import com.melrelia.causetree.element.factory.provider.utils.BufferUtils;
import com.melrelia.common.utils.MathUtils;

import java.nio.ShortBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Landscape Container
 */
public class Elevation256 implements Elevation {

	// for debuging
	private static final Logger LOGGER = LoggerFactory.getLogger(Elevation256.class);

	// the elevation at each point
	private ShortBuffer shortBuffer;

	// max elevation point
	private short[] maxElevationPoint = new short[] { -1, (short) 0x0, -1 };

	// min elevation point
	private short[] minElevationPoint = new short[] { -1, (short) 0x0, -1 };

	/**
	 * Construct a elevation matrix of 256x256
	 * 
	 * @param shortBuffer
	 */
	public Elevation256(ShortBuffer shortBuffer) {
		// The buffer is kept by reference, so other holders see writes made here; it needs
		// capacity for 66049 (257*257) samples for every index to be reachable.
		this.shortBuffer = shortBuffer;

	}

	/**
	 * Constructor a default landscape - shortBuffer no elevation (all Y = 0)
	 */
	public Elevation256() {
		shortBuffer = BufferUtils.createShortBuffer(getHorizontalResolution() * getHorizontalResolution());

		// set to 0 elevation
		short[] array = new short[getHorizontalResolution() * getHorizontalResolution()];
		Arrays.fill(array, (short) 0);
		// The relative put leaves the position at the end, which does not matter here because
		// every other method uses absolute get and put.
		shortBuffer.put(array);
	}

	@Override
	public void setElevationAt(int index, short y) {
		// An index outside the buffer's limit, including -1, makes the absolute put throw
		// IndexOutOfBoundsException.
		shortBuffer.put(index, y);
	}

	@Override
	public short getElevationAt(int index) {
		// -1 is what getIndex and getMirroredIndex return for coordinates off the grid; it is
		// logged, and the absolute get below still throws for it.
		if (index == -1) {
			LOGGER.error("wrong index - value:" + index);
		}
		short value = shortBuffer.get(index);
		return value;
	}

	@Override
	public void setElevationAt(short x, short y, short z) {
		// x selects the row and z the column; off-grid coordinates give -1, so the put throws.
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
		if (index >= 0 && index <= getNorthWestEdgeIndex()) {
			short x = (short) (int) Math.floor(index * 1f / (getHorizontalResolution()));
			// Index 259 gives x = 1 and 259/257 - 1 ≈ 0.00778; the 0.0001 nudge keeps float
			// rounding from truncating 2.025 down to 1, so z = 2.
			short z = (short) (int) ((index * 1f / (getHorizontalResolution()) - x + 0.0001f) * getHorizontalResolution());
			return new short[] { x, z };
		} else {
			LOGGER.error("coordinates of index '" + index + "' outside of elevation array");
		}
		// The error result is a zero-length array, so callers must check its length before reading
		// x and z.
		return new short[0];
	}

	@Override
	public int getIndex(int x, int z) {
		// some tests
		if (x >= 0 && x <= 256 && z >= 0 && z <= 256) {
			// Accepts 0..256 on each axis, which are the 257 grid lines; for example (1, 2) gives
			// 259 and (256, 256) gives 66048, the last cell.
			return x * getHorizontalResolution() + z;
		} else {
			return -1;
		}

	}

	@Override
	public short getMaxElevation() {
		// The full short range, not the highest stored sample.
		return (short) 0x7fff;
	}

	@Override
	public short getMinElevation() {
		return (short) 0x8000;
	}

	@Override
	public int getCentralIndex() {
		// (66049 - 1) / 2 = 33024 = 128*257 + 128, the cell at (128, 128).
		return (getHorizontalResolution() * getHorizontalResolution() - 1) / 2;
	}

	@Override
	public int getNorthEastEdgeIndex() {
		// Cell (x 0, z 256), index 256.
		return 0 * getHorizontalResolution() + (getHorizontalResolution() - 1);
	}

	@Override
	public int getNorthWestEdgeIndex() {
		// Cell (256, 256), index 66048, the last index; getCoordinate uses it as its upper bound.
		return (getHorizontalResolution() - 1) * getHorizontalResolution() + (getHorizontalResolution() - 1);
	}

	@Override
	public int getSouthEastEdgeIndex() {
		// Cell (0, 0), index 0.
		return (0 * getHorizontalResolution() + 0);
	}

	@Override
	public int getSouthWestEdgeIndex() {
		// Cell (256, 0), index 65792.
		return (getHorizontalResolution() - 1) * getHorizontalResolution() + 0;
	}

	@Override
	public int getVerticalResolution() {
		// number of distinct elevation values (range of a short)
		return 65536;
	}

	@Override
	public int getHorizontalResolution() {
		return 257;
	}

	@Override
	public int getMirroredIndex(int x, int z, Elevation.Mirror mirror) {
		if (x >= 0 && x < getHorizontalResolution() && z >= 0 && z < getHorizontalResolution()) {

			switch (mirror) {

			case NORMAL:
				// Here z is the row and x the column, which is the transpose of getIndex.
				return (z * getHorizontalResolution() + x);

			case VERTICAL_MIRROR:
				// Equals (256 - z)*257 + x, so the row order is reversed.
				return ((getHorizontalResolution() * getHorizontalResolution()) - getHorizontalResolution() - getHorizontalResolution() * z + x);

			case HORIZONTAL_MIRROR:
				// The column order is reversed and the rows are unchanged.
				return (z * getHorizontalResolution() + (getHorizontalResolution() - 1 - x));

			case HALF_RIGHT:
				// Equals (256 - z)*257 + (256 - x), so both axes are reversed; (1, 0) maps to
				// 66047.
				return ((getHorizontalResolution() * getHorizontalResolution() - 1) - getHorizontalResolution() * z - x);

			case QUATER_RIGHT:
				// Equals x*257 + (256 - z).
				return (x * getHorizontalResolution() + (getHorizontalResolution() - 1 - z));

			case QUATER_LEFT:
				// Equals (256 - x)*257 + z.
				return ((getHorizontalResolution() * (getHorizontalResolution() - 1)) - x * getHorizontalResolution() + z);

			case QUATER_RIGHT_HORIZONTAL_MIRROR:
				// The same layout as getIndex.
				return (x * getHorizontalResolution() + (z));

			case QUATER_LEFT_HORIZONTAL_MIRROR:
				// Equals (256 - x)*257 + (256 - z).
				return ((getHorizontalResolution() * getHorizontalResolution() - 1) - getHorizontalResolution() * x - z);

			default:
				LOGGER.error("no supported type");
				return -1;
			}
		} else {
			LOGGER.error("coordinates '" + x + "," + z + "' outside of elevation array");
			return -1;
		}

	}

	@Override
	public float[] generateWorldTiledTexCoords(float tiles) {
		float[] texcoords = new float[getHorizontalResolution() * getHorizontalResolution() * 2];

		// Zero or negative tile counts fall back to one repeat across the grid.
		if (tiles <= 0) {
			tiles = 1f;
		}

		// Dividing by 257 rather than 256 puts the last vertex at 256*tiles/257, so with tiles = 1
		// it ends near 0.9961 and not at 1.
		float horizontalWorldTextureStep = (tiles) / getHorizontalResolution();
		LOGGER.debug("horizontal step:" + horizontalWorldTextureStep);

		int index = 0;
		float tx = 0.0f;
		float ty = 0.0f;
		for (int x = 0; x < getHorizontalResolution(); x++) {
			for (int z = 0; z < getHorizontalResolution(); z++) {
				// u grows along z and v along x, matching the buffer order.
				texcoords[index] = tx;
				texcoords[index + 1] = ty;
				tx = tx + horizontalWorldTextureStep;
				index += 2;
			}
			ty = ty + horizontalWorldTextureStep;
			tx = 0.0f;
		}

		return texcoords;
	}

	@Override
	public synchronized short[] getMaxElevationPoint() {
		// The array is cloned on the way in and on the way out, so callers never share the stored
		// array; the setter throws NullPointerException on null.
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
	public float[] getWhiteColors() {
		float[] colors = new float[getHorizontalResolution() * getHorizontalResolution() * 4];
		Arrays.fill(colors, 1.0f);
		return colors;
	}

	@Override
	public float[] getRandomColors() {
		float[] colors = new float[getHorizontalResolution() * getHorizontalResolution() * 4];

		int index = 0;
		for (short x = 0; x < getHorizontalResolution(); x++) {
			for (short z = 0; z < getHorizontalResolution(); z++) {
				colors[index] = (float) Math.random();
				colors[index + 1] = (float) Math.random();
				colors[index + 2] = (float) Math.random();
				// Four floats per vertex, with a random RGB and an alpha of 1.
				colors[index + 3] = 1.0f;
				index += 4;
			}
		}

		return colors;

	}

	@Override
	public float[] getSplateColors(Elevation elevation, ElevationScale elevationScale, Mipmap mipmap) {

		float[] colors = new float[getHorizontalResolution() * getHorizontalResolution() * 4];

		int index = 0;
		for (short x = 0; x < getHorizontalResolution(); x++) {
			for (short z = 0; z < getHorizontalResolution(); z++) {
				// Each mipmap channel is divided by 255.
				colors[index] = (float) (mipmap.getRed(x, z)) / 255;
				colors[index + 1] = (float) (mipmap.getGreen(x, z)) / 255;
				colors[index + 2] = (float) (mipmap.getBlue(x, z)) / 255;
				colors[index + 3] = 1.0f;
				index += 4;
			}
		}

		return colors;
	}

	@Override
	public float[] getAlphaSlopeColors(Elevation elevation, ElevationScale elevationScale, float[] color) {
		// A missing color, or one without exactly three components, becomes white.
		if (color == null || color.length != 3) {
			color = new float[] { 1f, 1f, 1f };
		}

		float[] colors = new float[getHorizontalResolution() * getHorizontalResolution() * 4];
		float slope = 1f;
		int index = 0;
		for (short x = 0; x < getHorizontalResolution(); x++) {
			for (short z = 0; z < getHorizontalResolution(); z++) {
				// The slope comes from the elevation argument, not from this buffer, and it
				// becomes the alpha channel.
				slope = elevationScale.getSlope(elevation, x, z);

				colors[index] = color[0];
				colors[index + 1] = color[1];
				colors[index + 2] = color[2];
				colors[index + 3] = slope;
				index += 4;
			}
		}

		return colors;
	}

	@Override
	public float[] getHeightRampInterpolationColors(Elevation elevation, ElevationScale elevationScale, float[] highramps) {
		float[] colors = new float[getHorizontalResolution() * getHorizontalResolution() * 4];
		float amount = 0f;
		float currentHeight = 0f;
		float currentHight = 0f;
		int hrAreaIndex = 0;
		float interpDelta = 0f;
		float interpFactor = 0f;

		int index = 0;
		for (short x = 0; x < getHorizontalResolution(); x++) {
			for (short z = 0; z < getHorizontalResolution(); z++) {

				amount = elevationScale.getAltitude(elevation, x, z);
				// height ramp area index
				hrAreaIndex = 0;
				// This expects highramps in ascending order. The first pair with lower < amount ≤
				// upper is chosen; with fewer than two entries no area matches and every factor
				// stays 0.
				for (int c = 1; c < highramps.length; c++) {
					if (amount > highramps[c - 1] && amount <= highramps[c]) {
						hrAreaIndex = c;
						break;
					}
				}
				// outside of all ramp areas the previous factor is kept
				if (hrAreaIndex > 0) {
					currentHight = highramps[hrAreaIndex];

					interpDelta = highramps[hrAreaIndex - 1];

					currentHeight = currentHight - amount;

					if (MathUtils.ifMultiple(hrAreaIndex, 2)) {
						// The ramp {0, 100, 200} with amount 125 gives c = 2 and a ratio of (200 -
						// 125)/(200 - 100) = 0.75. The factor is 0.25 when MathUtils.ifMultiple
						// holds, and otherwise 0.75. The denominator is always positive because
						// the matched area has lower < upper.
						interpFactor = 1f - (currentHeight / (currentHight - interpDelta));
					} else {
						interpFactor = (currentHeight / (currentHight - interpDelta));
					}

				}
				colors[index] = 1f;
				colors[index + 1] = 1f;
				colors[index + 2] = 1f;
				colors[index + 3] = interpFactor;
				index += 4;
			}
		}
		return colors;
	}
}
