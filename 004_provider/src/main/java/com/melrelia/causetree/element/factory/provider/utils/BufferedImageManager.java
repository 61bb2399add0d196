package com.melrelia.causetree.element.factory.provider.utils;

import com.melrelia.causetree.element.factory.provider.texture.ImageDescription;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.j3d.renderer.aviatrix3d.texture.TextureCreateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is helpful for providing BufferedImages to the TextureProducers of Aviatrix.
 * BufferedImages are stored in a map using the image description as the key; if the
 * map contains a BufferedImage with the same path and flags it will be returned instead
 * of rebuilding the BufferedImage.
 * But there is a WARNING! When altering the pixel data after you receive the BufferedImage
 * from the BufferedImageManager the new pixel data also status quo if you
 * receive the BufferedImage again with its path. Your alterations apply to
 * all users of that image; you should then remove the BufferedImage from
 * the BufferedImageManager.
 */
public class BufferedImageManager {

    static final private Logger LOGGER = LoggerFactory.getLogger(BufferedImageManager.class);
    /**
     * Keys are descriptions, so a path built with other bump-map or scaling flags has a slot of its
     * own; the methods given a path alone use its plain description.
     */
    private Map<ImageDescription, BufferedImage> bufferedImageMap; // description, BufferedImage
    // singleton:
    private static BufferedImageManager instance = null;

    private BufferedImageManager() {
        // private constructor because this is a singleton
        bufferedImageMap = new ConcurrentHashMap<>();
    }

    /**
     * Created lazily on first call; the lock keeps two threads from creating two instances.
     */
    public static synchronized BufferedImageManager getInstance() {
        if (instance == null) {
            instance = new BufferedImageManager();
        }
        return instance;
    }

    /**
     * If there is already a BufferedImage for the given path return it; else create a new BufferedImage
     * @param imagePath the file path to the image
     * @return a BufferedImage
     */
    public synchronized BufferedImage getBufferedImage(Path imagePath) {
        return getBufferedImage(buildImageDescription(imagePath, false, false));
    }

    /**
     * If there is already a BufferedImage for the given path return it; else create a new BufferedImage
     * @param imagePath the file path to the image
     * @param isBumpMap wether the texture is a bump map
     * @param scaleToPowerOfTwo wether the texture should be scaled to the nearest power of two
     * @return a BufferedImage
     */
    public synchronized BufferedImage getBufferedImage(Path imagePath, boolean isBumpMap, boolean scaleToPowerOfTwo) {
        return getBufferedImage(buildImageDescription(imagePath, isBumpMap, scaleToPowerOfTwo));
    }

    /**
     * If there is already a BufferedImage for the given path (from the imageDescription) return it; else create a new BufferedImage
     * @param imageDescription describes the properties of the BufferedImage
     * @return a BufferedImage
     */
    public synchronized BufferedImage getBufferedImage(ImageDescription imageDescription) {

        if (imageDescription == null) {
            LOGGER.error("image description is null");
            return null;
        }

        Path imagePath = imageDescription.getPath();

        BufferedImage bufferedImage = null;

        // check, if BufferedImage is in map; if not create from file
        if (bufferedImageMap.containsKey(imageDescription)) {
            LOGGER.debug("image texture component with path '" + imagePath + "' found in map");
            bufferedImage = bufferedImageMap.get(imageDescription);
        } else {
            LOGGER.debug("image texture component with file path '" + imagePath
                            + "' will build");
            bufferedImage = buildBufferedImage(imageDescription);
            // A failed load is not cached, so a later call for the same path tries the file again.
            if (bufferedImage == null) { // if bufferedImage just cannot be loaded then return null
                LOGGER.error("buffered image is null");
                return null;
            }
            // put bufferedImage in map
            bufferedImageMap.put(imageDescription, bufferedImage);
        }
        return bufferedImage;
    }

    /**
     * If there are already BufferedImages for the given path (from the imageDescriptionArray)
     * return them; else create a new BufferedImage.
     * If there is a 'null' in the array for any file, then that BufferedImage will just be 'null';
     * only if the array is not set or if its first element is 'null'
     * the method return 'null'.
     * @param imageDescriptionArray describes the properties of the BufferedImages
     * @return an Array of BufferedImage
     */
    public synchronized BufferedImage[] getBufferedImages(ImageDescription[] imageDescriptionArray) {

        // Only a missing array or a null first entry returns null; a null later in the array
        // leaves a null slot in the result.
        if (imageDescriptionArray == null || imageDescriptionArray[0] == null) {
            LOGGER.error("image description array is null");
            return null;
        }

        BufferedImage[] bufferedImageArray = new BufferedImage[imageDescriptionArray.length];
        // around all files
        for (int c = 0; c < imageDescriptionArray.length; c++) {
            bufferedImageArray[c] = getBufferedImage(imageDescriptionArray[c]);
        }
        return bufferedImageArray;
    }

    /**
     * This is a special usage of the Map, described above.
     * Creates a new BufferedImage with the given color and stores it in the map
     * under the given path, replacing any image stored there before.
     * @param imagePath only for storing the image in the map
     * @param width Width of the final image in pixels (columns)
     * @param height Height of the final image in pixels (rows)
     * @param color The array of color values for the image. This should be
     * RGB or RGBA encoded in the order red, green, blue (, alpha). 1.0f
     * means full intensity. It needs to be an array with one of these length:
     * width * height * 3 or width * height * 4
     * @return a BufferedImage
     */
    public synchronized BufferedImage getBufferedImage(String imagePath, int width, int height, float[] color) {

        int bufferedImageType = BufferedImage.TYPE_INT_RGB;
        int noOfBands = 0;
        // The three-band test runs first, so a length divisible by both counts is read as RGB; for
        // a 2x2 image, 12 values give RGB and 16 give RGBA.
        if (color.length % (width * height * 3) == 0) { // image without alpha
            bufferedImageType = BufferedImage.TYPE_INT_RGB;
            noOfBands = 3;
        } else if (color.length % (width * height * 4) == 0) { // image with alpha
            bufferedImageType = BufferedImage.TYPE_INT_ARGB;
            noOfBands = 4;
        } else {
            LOGGER.error("color array length is wrong, should be '"
                            + width * height * noOfBands
                            + "', but is '" + color.length + "'!");
            return null;
        }

        BufferedImage bufferedImage = new BufferedImage(width, height,
                                                        bufferedImageType);
        int cPixel = 0,
                        rgb, a, r, g, b;
        // around all columns
        for (int c = 0; c < width; c++) {
            // around all rows
            for (int d = 0; d < height; d++) {
                // Values are scaled by 255 and truncated, so 1.0f gives 255 and 0.5f gives 127.
                r = (int) (color[cPixel * noOfBands] * 255.0f);
                g = (int) (color[cPixel * noOfBands + 1] * 255.0f);
                b = (int) (color[cPixel * noOfBands + 2] * 255.0f);
                if (bufferedImageType == BufferedImage.TYPE_INT_ARGB) { // with alpha ?
                    a = (int) (color[cPixel * noOfBands + 3] * 255.0f);
                    // Packs the bands as 0xAARRGGBB, the layout setRGB expects for these image
                    // types.
                    rgb = (a << 24) | (r << 16) | (g << 8) | b;
                } else {
                    rgb = (r << 16) | (g << 8) | b;
                }
                // and the image of our painting
                bufferedImage.setRGB(c, d, rgb);
                cPixel++;
            }
        }
        // Replaces any image already stored under this path, including one loaded from a file.
        bufferedImageMap.put(buildImageDescription(Paths.get(imagePath), false, false), bufferedImage);

        return bufferedImage;
    }

    /**
     * Returns the color data of the BufferedImage for the given path, loading the image if needed;
     * if the image cannot be provided null is returned.
     * @param imagePath the path of the image; this is important for requesting the BufferedImage from the map
     * @return the color data array for the BufferedImage; if there is no BufferedImage for the path null is returned
     */
    public synchronized float[] getColorArray(Path imagePath) {

        // An uncached path is loaded from its file with no bump-map and no scaling.
        BufferedImage bufferedImage = getBufferedImage(imagePath);
        if (bufferedImage == null) {
            return null;
        }

        int rgb, a, r, g, b;
        int bufferedImageWidth = bufferedImage.getWidth();
        int bufferedImageHeight = bufferedImage.getHeight();
        int noOfBands = 3;
        // The band count follows the image's color model, so callers get 3 or 4 values per pixel
        // depending on the file.
        boolean hasAlpha = bufferedImage.getColorModel().hasAlpha();
        if (hasAlpha) {
            noOfBands = 4;
        }
        // Same column-major order as the array-building method, so its output can be fed back to
        // it.
        float[] color = new float[bufferedImageWidth * bufferedImageHeight * noOfBands];
        int index = 0;
        // around all columns (x)
        for (int x = 0; x < bufferedImageWidth; x++) {
            // around all rows (y)
            for (int y = 0; y < bufferedImageHeight; y++) {
                a = 255;
                rgb = bufferedImage.getRGB(x, y);
                // bit shifting (>>) and bit masking (&)
                if (hasAlpha) {
                    a = (rgb >> 24) & 0xFF;
                }
                r = (rgb >> 16) & 0xFF;
                g = (rgb >> 8) & 0xFF;
                b = rgb & 0xFF;
                // Division by 255 maps 255 to 1.0 and 128 to about 0.502.
                color[index * noOfBands] = r / 255.f;
                color[index * noOfBands + 1] = g / 255.f;
                color[index * noOfBands + 2] = b / 255.f;
                if (hasAlpha) {
                    color[index * noOfBands + 3] = a / 255.f;
                }
                index++;
            }
        }
        return color;
    }

    /**
     * Set the bufferedImage to the corresponding map slot for the given file name.
     * @param imagePath the key of the map slot
     * @param bufferedImage the image to store
     * @return the image previously stored for the path, or null
     */
    public synchronized BufferedImage setBufferedImage(Path imagePath,
                                                       BufferedImage bufferedImage) {
        LOGGER.debug("image texture component with file name '"
                        + imagePath + "' will build");
        // Returns the image previously stored under the path, or null if there was none.
        return bufferedImageMap.put(buildImageDescription(imagePath, false, false), bufferedImage);
    }

    public synchronized BufferedImage removeBufferedImage(Path imagePath) {
        LOGGER.debug("remove image texture component with name '"
                        + imagePath + "' from map");
        return bufferedImageMap.remove(buildImageDescription(imagePath, false, false));
    }

    public synchronized void removeAllBufferedImages() {
        LOGGER.debug("remove all image texture components from map");
        bufferedImageMap.clear();
    }

    public synchronized boolean hasImageTextureComponent2D(Path textureName) {
        return bufferedImageMap.containsKey(buildImageDescription(textureName, false, false));
    }

    /**
     * Builds the BufferedImage out of the ImageDescription parameter.
     * @param imageDescription describes the image file and how to process it
     * @return the BufferedImage, or null if the image cannot be loaded
     */
    private BufferedImage buildBufferedImage(ImageDescription imageDescription) {

        Path texturePath = imageDescription.getPath();
        boolean isBumpMap = imageDescription.isBumpMap();
        boolean scaleToPowerOfTwo = imageDescription.isScaleToPowerOf2();

        if (texturePath == null) {
            LOGGER.error("image file path is null");
            return null;
        }
        
        TextureCreateUtils textureCreateUtils = null;

        // Created only when needed; every later use sits behind the same flags.
        if(isBumpMap || scaleToPowerOfTwo ){
            textureCreateUtils = new TextureCreateUtils();
        }
        
        try {
            File file = texturePath.toFile();
        	// A missing file is reported here and returns null instead of reaching ImageIO.
        	if(!file.exists()) {
	            LOGGER.error("file '" + texturePath + "' not exists; break loading texture source");
	            return null;
	        }
            
            BufferedImage bufferedImage = ImageIO.read(file);
            
            // ImageIO returns null when no registered reader recognises the file's format.
            if(bufferedImage == null) {
                LOGGER.error("cannot load image from path: " + file.getAbsolutePath());
                return null;
            }

            // The normal map is made before any rescaling, so scaling applies to the normal map.
            if(isBumpMap) {
                bufferedImage = textureCreateUtils.createNormalMap(bufferedImage, null);
            }
            if(scaleToPowerOfTwo) {
	            int img_width = bufferedImage.getWidth(null);
	            int img_height = bufferedImage.getHeight(null);
	            int tex_width = textureCreateUtils.nearestPowerTwo(img_width, true);
	            int tex_height = textureCreateUtils.nearestPowerTwo(img_height, true);
	            // Rescales only when a dimension actually changes, keeping images that are already
	            // powers of two.
	            if(tex_width != img_width || tex_height != img_height) {
	                LOGGER.warn("rescaling image to width '" + tex_width
	                                + "' and height '" + tex_height + "'");
	                bufferedImage = (BufferedImage)textureCreateUtils.scaleTexture(bufferedImage, tex_width, tex_height);
	            }
            }
            return bufferedImage;
        } catch (IOException ex) {
            LOGGER.error("Error reading image: " + ex);
        }        
        return null;
    }
    
    
    
    // STATIC METHODS
    
    
    
    /**
     * Collect the parameters into an array of ImageDescriptions; if one of the boolean
     * arrays is not given properly all of its values are set to false.
     * @param imagePathArray the paths of the image files which should be loaded
     * @param isBumpMapArray the corresponding boolean of each file
     * @param scaleToPowerOfTwoArray the corresponding boolean of each file
     * @return an array of ImageDescriptions according to the parameters
     */
    public static ImageDescription[] buildImageDescriptionArray(Path[] imagePathArray,
                                                                boolean[] isBumpMapArray,
                                                                boolean[] scaleToPowerOfTwoArray) {
        
        int noPaths = imagePathArray.length;
        
        // A null or too short flag array is replaced entirely by all-false values; a longer one is
        // used and its extra entries are ignored.
        if(isBumpMapArray == null || isBumpMapArray.length < noPaths) {
            isBumpMapArray = new boolean[noPaths]; // default is all false
            Arrays.fill(isBumpMapArray, false);
        }

        if(scaleToPowerOfTwoArray == null || scaleToPowerOfTwoArray.length < noPaths) {
            scaleToPowerOfTwoArray = new boolean[noPaths]; // default is all false
            Arrays.fill(scaleToPowerOfTwoArray, false);
        }
        
        ImageDescription[] imageDescriptionArray = new ImageDescription[noPaths];

        for(int c = 0; c < noPaths; c++) {
            imageDescriptionArray[c] = new ImageDescription(imagePathArray[c],
                                                            isBumpMapArray[c],
                                                            scaleToPowerOfTwoArray[c]);
        }
        
        return imageDescriptionArray;
    }
    
	public static ImageDescription buildImageDescription(Path imagePath,
	                                                     boolean isBumpMap,
	                                                     boolean scaleToPowerOfTwo) {
	    return new ImageDescription(imagePath, isBumpMap, scaleToPowerOfTwo);
	}
    
    public static void saveImage(Path fileOutputPath, BufferedImage bufferedImage) {
        OutputStream dataStreamOut = null;
        try {
            // ".png" is always appended, so a path "out.png" is written as "out.png.png".
            dataStreamOut = new FileOutputStream(fileOutputPath.toString() + ".png");
            ImageIO.write(bufferedImage, "PNG", dataStreamOut);
        } catch (MalformedURLException ex) {
            LOGGER.error("MalformedURLException:", ex);
            throw new UncheckedIOException(ex);
        } catch (FileNotFoundException ex) {
            LOGGER.error("FileNotFoundException:", ex);
            throw new UncheckedIOException(ex);
        } catch (IOException ex) {
            LOGGER.error("IOException:", ex);
            throw new UncheckedIOException(ex);
        } finally {
            if (dataStreamOut != null) {
                try {
                    dataStreamOut.close();
                } catch (IOException ex) {
                    LOGGER.error("IOException by close stream:", ex);
                }
            }
        }
    }
    
    /**
     * Single-pixel form of getColorArray's conversion; 0xFF8000 without alpha gives about {1.0,
     * 0.502, 0.0}.
     */
    public static float[] getColor(int rgb, boolean hasAlpha) {
	    int a = 255, r, g, b;
	    int noOfBands = 3;
        if(hasAlpha) {
        	noOfBands = 4;
        }
        float[] color = new float[noOfBands];
        if(hasAlpha) {
		    a = (rgb >> 24) & 0xFF;
        }
	    r = (rgb >> 16) & 0xFF;
	    g = (rgb >> 8) & 0xFF;
	    b = rgb & 0xFF;
	    color[0] = r / 255.f;
	    color[1] = g / 255.f;
	    color[2] = b / 255.f;
	    if(hasAlpha) {
	        color[3] = a / 255.f;
	    }
	    return color;
	}

}
