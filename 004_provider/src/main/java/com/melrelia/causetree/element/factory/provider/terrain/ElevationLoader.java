package com.melrelia.causetree.element.factory.provider.terrain;

import com.melrelia.causetree.element.factory.provider.utils.BufferedImageManager;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for loading elevationdata from Image File or data file encoded
 * as RAW grayscale
 * 
 */
public class ElevationLoader {

	// for informations
	private static final Logger LOGGER = LoggerFactory.getLogger(ElevationLoader.class);

	/**
	 * 
	 * @param absolutHeightMapFilePath
	 * @return
	 */
	public static Elevation loadElevationFromImage(Path absolutHeightMapFilePath) {

		// The target grid is 257 x 257. A wider or taller image makes getIndex return -1 and the
		// put throws. A smaller image leaves the rest at 0.
		Elevation elevation = new Elevation256();

		BufferedImage image = BufferedImageManager.getInstance().getBufferedImage(absolutHeightMapFilePath);
		// A missing or unreadable image gives no elevation.
		if (image == null)
			return null;

		// The sentinels start at the opposite extremes so that real samples replace them.
		short[] maxElevationPoint = new short[] { -1, (short) 0x8000, -1 };
		short[] minElevationPoint = new short[] { -1, 0x7fff, -1 };

		int width = image.getWidth();
		int height = image.getHeight();

		for (int x = 0; x < width; x++) {
			for (int z = 0; z < height; z++) {
				// Obtain the color from a single pixel
				short y = (short) (image.getRGB(x, z) & 0xff00);

				// Convert to 2's complement
				y = (short) (y ^ 0x8000);

				// The green byte becomes the high byte, and the XOR maps unsigned to signed. Green
				// 0 gives -32768, 0x80 gives 0, and 0xFF gives 32512, in steps of 256.
				if (y > maxElevationPoint[1]) {
					maxElevationPoint = new short[] { (short) x, y, (short) z };

				}
				if (y < minElevationPoint[1]) {
					minElevationPoint = new short[] { (short) x, y, (short) z };
				}

				elevation.setElevationAt((short) x, y, (short) z);
			}
		}

		elevation.setMaxElevationPoint(maxElevationPoint);
		elevation.setMinElevationPoint(minElevationPoint);

		return elevation;
	}

	/**
	 * 
	 * @param absolutHeightMapFilePath
	 * @param intelByteOrder
	 * @return
	 */
	public static Elevation loadElevationFromRaw(Path absolutHeightMapFilePath, boolean intelByteOrder) {

		RandomAccessFile dataStreamIn = null;
		int x = 0;
		int z = 0;
		short y = 0;
		short[] maxElevationPoint = new short[] { -1, (short) 0x8000, -1 };
		short[] minElevationPoint = new short[] { -1, (short) 0x7fff, -1 };

		Elevation elevation = new Elevation256();
		try {
			dataStreamIn = new RandomAccessFile(absolutHeightMapFilePath.toFile(), "r");
			byte[] data = new byte[2];
			int currentByte = 0;
			int value = 0;

			while ((value = dataStreamIn.read()) != -1) {
				// Bytes are paired. A trailing odd byte is read but never turned into a sample.
				data[currentByte] = (byte) value;

				if (currentByte == 1) {
					currentByte = 0;

					if (intelByteOrder) {
						// Little-endian: bytes 0x34, 0x12 give 0x1234.
						y = (short) ((data[0] & 0xFF) + ((data[1] & 0xFF) << 8));
					} else {
						y = (short) (((data[0] & 0xFF) << 8) + (data[1] & 0xFF));
					}
					// This flips the sign bit. Unsigned 0 gives -32768, 32768 gives 0, and 65535
					// gives 32767.
					y = (short) (y ^ 0x8000);

					if (y > maxElevationPoint[1]) {
						maxElevationPoint = new short[] { (short) x, y, (short) z };

					}
					if (y < minElevationPoint[1]) {
						minElevationPoint = new short[] { (short) x, y, (short) z };
					}

					elevation.setElevationAt((short) x, y, (short) z);

					// Samples fill the grid row by row with z fastest, 257 per row. A file of
					// 132098 bytes fills the grid exactly. More samples push x past 256, and the
					// put throws.
					if (z < elevation.getHorizontalResolution() - 1) {
						z++;
					} else {
						z = 0;
						x++;
					}
				} else {
					currentByte = 1;
				}
			}
		} catch (MalformedURLException ex) {
			// Errors are logged and give no elevation, rather than a grid of the samples read so far.
			LOGGER.error("MalformedURLException:", ex);
			return null;
		} catch (FileNotFoundException ex) {
			LOGGER.error("FileNotFoundException:", ex);
			return null;
		} catch (IOException ex) {
			LOGGER.error("IOException:", ex);
			return null;
		} finally {
			if (dataStreamIn != null) {
				try {
					dataStreamIn.close();
				} catch (IOException ex) {
					LOGGER.error("IOException by close stream:", ex);
				}
			}
		}
		LOGGER.info("min elevation '" + minElevationPoint[1] + "' at '" + minElevationPoint[0] + "," + minElevationPoint[2] + "'");
		LOGGER.info("max elevation '" + maxElevationPoint[1] + "' at '" + maxElevationPoint[0] + "," + maxElevationPoint[2] + "'");

		elevation.setMaxElevationPoint(maxElevationPoint);
		elevation.setMinElevationPoint(minElevationPoint);

		return elevation;

	}

	/**
	 * 
	 * @param elevation
	 * @param fileOutputPath
	 */
	public static void saveElevationAsImageFile(Elevation elevation, Path fileOutputPath) {
		// The default range is the full short range, -32768..32767.
		saveElevationAsImageFile(elevation, elevation.getMinElevation(), elevation.getMaxElevation(), fileOutputPath);
	}

	/**
	 * 
	 * @param elevation
	 * @param minElevation
	 * @param maxElevation
	 * @param fileOutputPath
	 */
	public static void saveElevationAsImageFile(Elevation elevation, short minElevation, short maxElevation, Path fileOutputPath) {
		// The default region is the whole 257 x 257 grid.
		saveElevationAsImageFile(elevation, minElevation, maxElevation, fileOutputPath, 0, 0, elevation.getHorizontalResolution(), elevation.getHorizontalResolution());
	}

	/**
	 * 
	 * @param elevation
	 * @param min
	 * @param max
	 * @param fileOutputPath
	 * @param x
	 * @param z
	 * @param width
	 * @param height
	 */
	public static void saveElevationAsImageFile(Elevation elevation, short min, short max, Path fileOutputPath, int x, int z, int width, int height) {
		BufferedImage image = createElevationImage(elevation, min, max, new int[] { x, z, width, height });

		BufferedImageManager.saveImage(fileOutputPath, image);
	}

	/**
	 * creates a BufferedImage from the elevation data
	 * 
	 * @param elevation
	 * @param min
	 * @param max
	 * @param rectangle
	 * @return
	 */
	private static BufferedImage createElevationImage(Elevation elevation, short min, short max, int rectangle[]) {

		// A single 8-bit grey channel with no alpha.
		ColorSpace csRGB = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		ColorModel cm = new ComponentColorModel(csRGB, false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_BYTE);

		int r = elevation.getHorizontalResolution();
		// A region that overruns the grid is reset to the full span on that axis, not clipped.
		if (rectangle[0] + rectangle[2] > r) {
			rectangle[0] = 0;
			rectangle[2] = r;
		}
		if (rectangle[1] + rectangle[3] > r) {
			rectangle[1] = 0;
			rectangle[3] = r;
		}
		WritableRaster raster = cm.createCompatibleWritableRaster(rectangle[2], rectangle[3]);

		int[] colors;
		// calculate factor to stretch over the whole mapping range
		float f = 255f / (float) (max - min);
		// heightInt - newZero equals height - min. Example: with the full range, height 0 gives
		// 32768 * 255 / 65535, which is grey 127.
		int newZero = min + 32767 + 1;

		int grey = 0;
		int heightInt = 0;
		for (int x = rectangle[0]; x < rectangle[0] + rectangle[2]; x++) {
			for (int z = rectangle[1]; z < rectangle[1] + rectangle[3]; z++) {
				// neue 0 bei 8000 - 7 fff
				short height = elevation.getElevationAt((short) x, (short) z);
				// clamp auto or limit mode
				if (height < min) {
					height = min;
				}

				if (height > max) {
					height = max;
				}
				heightInt = 32768 + height;

				grey = (int) (f * (heightInt - newZero));

				// Keeps grey within the byte range 0..255.
				if (grey < 0) {
					grey = 0;
				}
				if (grey > 255) {
					grey = 255;
				}
				colors = new int[] { grey };
				// Raster coordinates are relative to the region origin.
				raster.setPixel(x - rectangle[0], z - rectangle[1], colors);
			}
		}

		return new BufferedImage(cm, raster, false, null);

	}

	/**
	 * Exports the current Elevation as a triangularMesh in Wavefront OBJ format
	 * format of the row:
	 * g landscape
	 * #
	 * # List Of Vertices coordinates
	 * # x,y,z [w]
	 * v 0.000000 2.000000 0.000000
	 * v 0.000000 0.000000 0.000000
	 * v 2.000000 0.000000 -2.000000
	 * v 2.000000 2.000000 -2.000000
	 * #
	 * # List of texture coordinates
	 * # u,v [w]
	 * vt 0.0000 1.0000 1.0000
	 * vt 1.0000 1.0000 1.0000
	 * vt 0.0000 0.0000 1.0000
	 * vt 1.0000 0.0000 1.0000
	 * #
	 * # List of vertex normals
	 * # x,y,z
	 * vn 0.000000 1.0000 0.000000
	 * vn 0.000000 1.0000 0.000000
	 * vn 0.000000 1.0000 0.000000
	 * vn 0.000000 1.0000 0.000000
	 * #
	 * # PolygonalGroup element info
	 * g front cube
	 * # id1/id2/id3 id4/id5/id6
	 * f 1/1/1 2/2/2 3/3/3 4/4/4
	 * 
	 * 
	 * @param elevation
	 * @param fileOutputName
	 */
	public static void saveElevationAsObjectFile(Elevation elevation, String fileOutputName) {
		try {
			// The name must be a URL string. Only its path part is used, with ".obj" appended, so
			// "file:/data/terrain" writes /data/terrain.obj.
			URL url = new URL(fileOutputName);
			PrintWriter dataStreamOut = new PrintWriter(new FileWriter(url.getFile() + ".obj"));
			dataStreamOut.println("# WaveFront *.obj file (generated by heightmap.example)");
			dataStreamOut.println(" ");
			dataStreamOut.println("gLandscape");

			// for each elevation entry:
			for (int x = 0; x <= 256; x++) {
				// The 1-based OBJ vertex number of (x, z) is x * 257 + z + 1.
				for (int z = 0; z <= 256; z++) {
					dataStreamOut.print("v ");
					dataStreamOut.print(x);
					dataStreamOut.print(" ");
					dataStreamOut.print(elevation.getElevationAt((short) x, (short) z));
					dataStreamOut.print(" ");
					dataStreamOut.println(z);
				}
			}

			dataStreamOut.println(" ");
			// one quad face per grid cell, a comment line at each row end
			short row = 0;
			// p runs to 256 * 257. Each face joins vertices p, p+1, p+257 and p+258. When p is a
			// multiple of 257 it is the last vertex of a row, and p+1 would wrap to the next row,
			// so a row comment is written instead.
			for (float p = 1; p <= 65792; p++) {
				// Float division is exact here because every p is below 2^24.
				if (Math.floor((p) / 257) == (((p) / 257))) {
					row++;
					dataStreamOut.println("# Zeile = " + row);
				} else {
					dataStreamOut.print("f ");
					dataStreamOut.print((int) p + 1);
					dataStreamOut.print(" ");
					dataStreamOut.print((int) p + 257 + 1);
					dataStreamOut.print(" ");
					dataStreamOut.print((int) p + 257);
					dataStreamOut.print(" ");
					dataStreamOut.println(((int) p));
				}
			}
			dataStreamOut.close();

		} catch (MalformedURLException ex) {
			LOGGER.error("MalformedURLException:", ex);
		} catch (IOException ex) {
			LOGGER.error("IOException:", ex);
		}
	}

}
