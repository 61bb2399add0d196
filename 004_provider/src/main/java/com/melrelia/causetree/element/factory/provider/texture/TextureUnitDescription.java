/*
 * Holds the settings for one texture unit: the source image descriptions, a name derived from
 * their paths, the opacity and mipmap flags, and the integer texture and combine parameters that
 * TextureUnitBuilder reads. The no-argument constructor fills every parameter with a default, and
 * the array constructor then adds the images and computes the name. Every getter and setter is
 * synchronized on the instance, and arrays are cloned on the way in and out, so callers cannot
 * replace elements of the stored arrays. Setting a new image array recomputes the name, which also
 * drives hashCode.
 */
package com.melrelia.causetree.element.factory.provider.texture;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To see the detailed aviatrix documentation
 * look for
 * <p>
 * org.j3d.aviatrix3d.Texture2D.PIXEL_NEAREST
 * org.j3d.aviatrix3d.Texture2D.PIXEL_SCALE
 * org.j3d.aviatrix3d.Texture2D.PIXEL_LINEAR
 * org.j3d.aviatrix3d.Texture2D.PIXEL_NEAREST_MIP_NEAREST
 * org.j3d.aviatrix3d.Texture2D.PIXEL_NEAREST_MIP_LINEAR
 * org.j3d.aviatrix3d.Texture2D.PIXEL_LINEAR_MIP_NEAREST
 * org.j3d.aviatrix3d.Texture2D.PIXEL_LINEAR_MIP_LINEAR
 */
public class TextureUnitDescription {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextureUnitDescription.class);

    /**
     * Stays null after the no-argument constructor until setImageDescriptionArray is called; in
     * that state getImageDescriptionArray throws NullPointerException at clone.
     */
    private ImageDescription[] imageDescriptionArray;

    // generated from imageDescriptionArray by generateTextureDataName()
    private String name;

    /**
     * Read by the builder, together with the first texture component, to choose the texture
     * format.
     */
    private boolean isOpacityMap;

    /**
     * Read by the builder to choose the mode level passed to Texture2D.setSources.
     */
    private boolean isMipMap;

    /**
     * You can overwrite the default values with the setters, according to the doc of
     * Texture2D.setSources(used ModeLevel,TextureFormat,TextureComponent[],texture depth)
     */
    private int format;
    private int modeLevel;
    private int minFilter;
    private int magFilter;
    private int boundaryModeS;
    private int boundaryModeT;

    /**
     * You can overwrite the default values with the setters, according to the doc of
     * TextureAttributes
     */
    private int textureMode;
    /**
     * Four entries, passed in order as the four arguments of TextureAttributes.setBlendColor; with
     * fewer entries the builder logs an error and applies no attributes.
     */
    private float[] blendColor;
    private int combineModeColor;
    /**
     * Must match combineSourceColor in length; the builder pairs the two arrays by index and skips
     * color setup on a mismatch.
     */
    private int[] combineOperandColor;
    private int[] combineSourceColor;
    private float combineScaleColor;
    private int combineModeAlpha;
    /**
     * Must match combineSourceAlpha in length; on a mismatch the builder stops before any combine
     * setup for color.
     */
    private int[] combineOperandAlpha;
    private int[] combineSourceAlpha;
    private float combineScaleAlpha;

    // --------------------------------------------------------- Constructors

    public TextureUnitDescription() {
        // set attributes default values
        // Texture properties
        this.format = 6407;
        this.modeLevel = 0;
        this.minFilter = 0;
        this.magFilter = 0;
        this.boundaryModeS = 33648;
        this.boundaryModeT = 33648;

        // TextureAttributes properties
        this.textureMode = 7681;
        // Each instance gets its own default arrays, so the cloning getters and setters never
        // share them between descriptions.
        this.blendColor = new float[]{0.5f, 0.5f, 0.5f, 1.0f};
        this.combineModeColor = 7681;
        this.combineOperandColor = new int[]{768};
        this.combineSourceColor = new int[]{34167};
        this.combineScaleColor = 1.0f;
        this.combineModeAlpha = 7681;
        this.combineOperandAlpha = new int[]{770};
        this.combineSourceAlpha = new int[]{34167};
        this.combineScaleAlpha = 1.0f;
    }

    /**
     * Checks only the array and its first element for null; later entries are not checked here,
     * and an empty array fails at index 0 with ArrayIndexOutOfBoundsException.
     */
    public TextureUnitDescription(ImageDescription[] imageDescriptionArray) {
        // Runs first so the defaults are in place before the images and name are set.
        this();
        if (imageDescriptionArray == null || imageDescriptionArray[0] == null) {
            String message = "imageTextureComponent2D description array is null";
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // Copied so that later changes to the caller's array neither alter the description nor
        // leave the name stale.
        this.imageDescriptionArray = imageDescriptionArray.clone();
        generateTextureDataName();
    }

    // ----------------------------------------------------------- generates the texture name

    private synchronized void generateTextureDataName() {
        StringBuffer buffer = new StringBuffer(imageDescriptionArray.length);

        for (int c = 0; c < imageDescriptionArray.length; c++) {
            // Each path is appended in its toString form; a null path appears as the text null.
            Path path = imageDescriptionArray[c].getPath();

            LOGGER.debug("texture file path  '" + path + "'");

            // A comma follows every path except the last, e.g. paths a.png and b.png give the name
            // a.png,b.png, and a single path gives just that path.
            if (c < imageDescriptionArray.length - 1) {
                buffer.append(path).append(",");
            } else {
                buffer.append(path);
            }
        }

        // Assigned only after the loop, so a failing path lookup leaves the previous name in
        // place.
        this.name = buffer.toString();
    }

    // ----------------------------------------------------------- getter and setter

    public synchronized ImageDescription[] getImageDescriptionArray() {
        return imageDescriptionArray.clone();
    }

    public synchronized void setImageDescriptionArray(ImageDescription[] imageDescriptionArray) {
        // Unlike the array constructor, this makes no null or first-element check, and a null
        // argument throws NullPointerException at clone; the name is then regenerated to match the
        // new paths.
        this.imageDescriptionArray = imageDescriptionArray.clone();
        generateTextureDataName();
    }

    /**
     * Null until an image array has been set.
     */
    public synchronized String getName() {
        return name;
    }

    public synchronized boolean isOpacityMap() {
        return isOpacityMap;
    }

    public synchronized void setOpacityMap(boolean isOpacityMap) {
        this.isOpacityMap = isOpacityMap;
    }

    public synchronized boolean isMipMap() {
        return isMipMap;
    }

    public synchronized void setMipMap(boolean isMipMap) {
        this.isMipMap = isMipMap;
    }

    public synchronized int getMinFilter() {
        return minFilter;
    }

    public synchronized void setMinFilter(int minFilter) {
        this.minFilter = minFilter;
    }

    public synchronized int getMagFilter() {
        return magFilter;
    }

    public synchronized void setMagFilter(int magFilter) {
        this.magFilter = magFilter;
    }

    public synchronized int getBoundaryModeS() {
        return boundaryModeS;
    }

    public synchronized void setBoundaryModeS(int boundaryModeS) {
        this.boundaryModeS = boundaryModeS;
    }

    public synchronized int getBoundaryModeT() {
        return boundaryModeT;
    }

    public synchronized void setBoundaryModeT(int boundaryModeT) {
        this.boundaryModeT = boundaryModeT;
    }

    public synchronized float[] getBlendColor() {
        // Returned as a copy, so changing the result does not affect later builds.
        return blendColor.clone();
    }

    public synchronized void setBlendColor(float[] blendColor) {
        this.blendColor = blendColor.clone();
    }

    public synchronized int getCombineModeColor() {
        return combineModeColor;
    }

    public synchronized void setCombineModeColor(int combineModeColor) {
        this.combineModeColor = combineModeColor;
    }

    public synchronized int[] getCombineOperandColor() {
        return combineOperandColor.clone();
    }

    public synchronized void setCombineOperandColor(int[] combineOperandColor) {
        this.combineOperandColor = combineOperandColor.clone();
    }

    public synchronized int[] getCombineSourceColor() {
        return combineSourceColor.clone();
    }

    public synchronized void setCombineSourceColor(int[] combineSourceColor) {
        this.combineSourceColor = combineSourceColor.clone();
    }

    public synchronized float getCombineScaleColor() {
        return combineScaleColor;
    }

    public synchronized void setCombineScaleColor(float combineScaleColor) {
        this.combineScaleColor = combineScaleColor;
    }

    public synchronized int getCombineModeAlpha() {
        return combineModeAlpha;
    }

    public synchronized void setCombineModeAlpha(int combineModeAlpha) {
        this.combineModeAlpha = combineModeAlpha;
    }

    public synchronized int[] getCombineOperandAlpha() {
        return combineOperandAlpha.clone();
    }

    public synchronized void setCombineOperandAlpha(int[] combineOperandAlpha) {
        this.combineOperandAlpha = combineOperandAlpha.clone();
    }

    public synchronized int[] getCombineSourceAlpha() {
        return combineSourceAlpha.clone();
    }

    public synchronized void setCombineSourceAlpha(int[] combineSourceAlpha) {
        this.combineSourceAlpha = combineSourceAlpha.clone();
    }

    public synchronized float getCombineScaleAlpha() {
        return combineScaleAlpha;
    }

    public synchronized void setCombineScaleAlpha(float combineScaleAlpha) {
        this.combineScaleAlpha = combineScaleAlpha;
    }

    /**
     * Stored and returned as given; no range check is made on this or the other integer
     * parameters.
     */
    public synchronized int getFormat() {
        return format;
    }

    public synchronized void setFormat(int format) {
        this.format = format;
    }

    public synchronized int getModeLevel() {
        return modeLevel;
    }

    public synchronized void setModeLevel(int modeLevel) {
        this.modeLevel = modeLevel;
    }

    public synchronized int getTextureMode() {
        return textureMode;
    }

    public synchronized void setTextureMode(int textureMode) {
        this.textureMode = textureMode;
    }

    // ---------------------------------------------------------------- Hash Code

    @Override
    public int hashCode() {
        // Returns 0 while name is still null, which is the case after the
        // no-argument constructor until an image array is set.
        return name == null ? 0 : name.hashCode();
    }

}
