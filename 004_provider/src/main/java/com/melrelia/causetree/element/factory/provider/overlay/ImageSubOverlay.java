/*
 * Shows one rectangular piece of a larger overlay image as a single textured quad in an Aviatrix3D
 * scene graph. The constructor builds a Shape3D with an empty QuadArray, an Appearance, one
 * TextureUnit and a Texture2D, and getShape hands that shape out for insertion into a scene.
 * updateImage copies the rectangle's pixels into a padded image, and setVisible changes
 * visibility; both only record state and raise dirty flags. Each updateSceneGraph turns the flags
 * of live nodes into boundsChanged or dataChanged requests. The scene graph's later callbacks to
 * updateNodeBoundsChanges and updateNodeDataChanges then write the stored vertices, texture
 * coordinates, image and visibility into the nodes.
 */
package com.melrelia.causetree.element.factory.provider.overlay;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.j3d.aviatrix3d.AlphaAttributes;
import org.j3d.aviatrix3d.Appearance;
import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.DepthAttributes;
import org.j3d.aviatrix3d.Geometry;
import org.j3d.aviatrix3d.ImageTextureComponent2D;
import org.j3d.aviatrix3d.InvalidListenerSetTimingException;
import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.aviatrix3d.Material;
import org.j3d.aviatrix3d.NodeUpdateListener;
import org.j3d.aviatrix3d.PolygonAttributes;
import org.j3d.aviatrix3d.QuadArray;
import org.j3d.aviatrix3d.Shape3D;
import org.j3d.aviatrix3d.Texture;
import org.j3d.aviatrix3d.Texture2D;
import org.j3d.aviatrix3d.TextureAttributes;
import org.j3d.aviatrix3d.TextureComponent2D;
import org.j3d.aviatrix3d.TextureUnit;
import org.j3d.aviatrix3d.VertexGeometry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the per-frame observer that requests node updates and as the listener that
 * performs the writes when the scene graph calls back.
 */
public class ImageSubOverlay implements ApplicationUpdateObserver, NodeUpdateListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImageSubOverlay.class);
    /**
     * Used only to tag log messages.
     */
    private int number;
    private BufferedImage subImage;
    /**
     * Null until the first updateImage; each updateImage replaces it with a new component, which
     * setTextureValues hands to the texture.
     */
    private ImageTextureComponent2D textureComponent2D;
    private Texture2D texture;
    private Rectangle rectangle;
    private boolean hasAlpha;

    private Shape3D shape;
    private Appearance appearance;
    private VertexGeometry geometry;
    private TextureUnit textureUnit;
    private TextureAttributes textureAttributes;
    private int textureFormat;
    /**
     * Size of the backing texture image, taken from OverlayUtilities.smallestPower of each
     * rectangle side; where it is larger than the rectangle, the extra area is padding that the
     * scaled texture coordinates keep off the quad.
     */
    private Dimension textureDimension;

    private float[] textureCoordinates;
    private float[] vertices;

    /**
     * All flags start true so the first updateSceneGraph on live nodes requests every write. A
     * flag is cleared only right after its request was issued on a live node, so a request skipped
     * because the node is not live yet, or cut short by an exception, is retried on the next call.
     */
    private boolean isGeometryBoundsDirty = true;
    private boolean isGeometryDataDirty = true;
    private boolean isAppearanceDataDirty = true;
    private boolean isTextureUnitDataDirty = true;
    private boolean isTextureDataDirty = true;
    private boolean visible = true;

    public ImageSubOverlay(final int number, final Rectangle rectangle, final boolean hasAlpha, final PolygonAttributes polygonAttributes,
                           final DepthAttributes depthAttributes, final TextureAttributes textureAttributes,
                           final AlphaAttributes alphaAttributes, final Material material) {

        this.number = number;
        this.rectangle = rectangle;
        this.hasAlpha = hasAlpha;
        this.textureAttributes = textureAttributes;

        LOGGER.debug("initiate overlay_" + number + "; x: " + rectangle.x + ", y: " + rectangle.y + ", width: " + rectangle.width
                + ", height: " + rectangle.height);

        // Computed once; every sub-image made by updateImage is allocated at this size, and the
        // texture component is declared with it.
        this.textureDimension = new Dimension(OverlayUtilities.smallestPower(rectangle.width), OverlayUtilities
                .smallestPower(rectangle.height));

        LOGGER.debug("textureDimension: '" + textureDimension + "'");

        // GL_RGB, or GL_RGBA when the overlay has alpha
        textureFormat = 6407;
        if (hasAlpha) {
            textureFormat = 6408;
        }

        LOGGER.info("vertices will build");
        // Four corners at z = 0 in the order (x, y), (x+w, y), (x+w, y+h), (x, y+h); a rectangle
        // at x 10, y 20, size 100 by 50 gives (10,20), (110,20), (110,70), (10,70). They are
        // computed once and written into the geometry by setGeometryBounds.
        vertices = new float[] { rectangle.x, rectangle.y, 0f, rectangle.x + rectangle.width, rectangle.y, 0f,
                rectangle.x + rectangle.width, rectangle.y + rectangle.height, 0f, rectangle.x, rectangle.y + rectangle.height, 0f };

        // Fraction of the texture each rectangle side covers; for a width of 100 in a texture 128
        // wide, w_ratio is 0.78125, so the quad shows only the filled part of the padded image.
        float w_ratio = (float) rectangle.width / (float) (textureDimension.getWidth());
        float h_ratio = (float) rectangle.height / (float) (textureDimension.getHeight());

        // One (s, t) pair per vertex, in the same corner order as vertices, so corner (x, y) maps
        // to texture origin (0, 0).
        textureCoordinates = new float[] { 0, 0, w_ratio, 0, w_ratio, h_ratio, 0, h_ratio };
        LOGGER.debug("texture coordinates at suboverlay_" + number + ":" + Arrays.toString(textureCoordinates));

        // Created empty; its vertices and texture coordinates are set only in the callbacks once
        // it is live.
        geometry = new QuadArray();

        texture = new Texture2D();
        // 10496 is GL_CLAMP
        texture.setBoundaryModeS(10496);
        texture.setBoundaryModeT(10496);
        texture.setMinFilter(0);
        texture.setMagFilter(0);

        textureUnit = new TextureUnit();
        textureUnit.setTexture(texture);
        textureUnit.setTextureAttributes(textureAttributes);

        appearance = new Appearance();
        appearance.setMaterial(material);
        appearance.setTextureUnits(new TextureUnit[] { textureUnit }, 1);
        appearance.setPolygonAttributes(polygonAttributes);
        appearance.setAlphaAttributes(alphaAttributes);
        appearance.setDepthAttributes(depthAttributes);
        appearance.setVisible(visible);

        shape = new Shape3D();
        shape.setGeometry(geometry);
        shape.setAppearance(appearance);
    }

    /**
     * Copies the rectangle out of fullOverlayImage row by row into a fresh image of
     * textureDimension size, filling only its top-left rectangle.width by rectangle.height area,
     * then wraps it in a new texture component. The rectangle must lie inside fullOverlayImage,
     * otherwise BufferedImage.getRGB may throw.
     */
    public synchronized void updateImage(BufferedImage fullOverlayImage) {
        subImage = OverlayUtilities.createBufferedImage(this.textureDimension, this.hasAlpha);

        int width = fullOverlayImage.getWidth();
        int height = fullOverlayImage.getHeight();

        // The rectangle's y counts up from the bottom like the vertices, while image rows count
        // down from the top. With an image 600 high and a rectangle at y 0 that is 100 high,
        // startY is 500 and rows 500 to 599 are copied.
        int startY = height - (rectangle.y) - (rectangle.height);
        int startX = rectangle.x;

        LOGGER.debug("update image at overlay_" + number + "; startX: " + startX + ", startY: " + startY);

        // Holds one row of the rectangle and is reused for every row.
        int[] transferBuffer = new int[rectangle.width];

        for (int line = 0; line < rectangle.height; line++) {
            // Each transfer covers one row, so the scansize argument never affects indexing;
            // source row startY + line lands in sub-image row line, keeping the top row of the
            // region at row 0.
            fullOverlayImage.getRGB(startX, startY + line, transferBuffer.length, 1, transferBuffer, 0, textureDimension.width);
            subImage.setRGB(0, line, transferBuffer.length, 1, transferBuffer, 0, width);
        }

        // The new component reaches the texture only after the dirty flag leads the next
        // updateSceneGraph to request a texture write.
        textureComponent2D = new ImageTextureComponent2D(textureFormat, textureDimension.width, textureDimension.height, subImage);
        isTextureDataDirty = true;
    }

    public Shape3D getShape() {
        return shape;
    }

    /**
     * Called on each application update; for geometry, appearance, texture unit and texture in
     * turn, it asks for a callback only if the node is live and its flag is set. A node that is
     * not live logs a warning on every call while its flag stays set.
     */
    @Override
    public synchronized void updateSceneGraph() {

        try {
            if (geometry != null && geometry.isLive()) {
                if (isGeometryBoundsDirty) {
                    LOGGER.debug("call geometry's boundsChanged method");
                    // Leads to updateNodeBoundsChanges, where the vertices are written; nothing in
                    // this class raises this flag again, so this happens once.
                    geometry.boundsChanged(this);
                    isGeometryBoundsDirty = false;
                }

                if (isGeometryDataDirty) {
                    LOGGER.debug("call geometry's dataChanged method");
                    // Leads to updateNodeDataChanges with the geometry, which writes the texture
                    // coordinates; this flag is also never raised again.
                    geometry.dataChanged(this);
                    isGeometryDataDirty = false;
                }
            } else {
                LOGGER.warn("no geometry update, because it is null or not live at suboverlay_" + number);
            }

            if (appearance != null && appearance.isLive()) {
                if (isAppearanceDataDirty) {
                    LOGGER.debug("call appearance's dataChanged method");
                    // setVisible raises this flag again, so every visibility change arrives
                    // through this request.
                    appearance.dataChanged(this);
                    isAppearanceDataDirty = false;
                }
            } else {
                LOGGER.warn("no appearance update, because it is null or not live at suboverlay_" + number);
            }

            if (textureUnit != null && textureUnit.isLive()) {
                if (isTextureUnitDataDirty) {
                    LOGGER.debug("call texture unit's dataChanged method");
                    textureUnit.dataChanged(this);
                    isTextureUnitDataDirty = false;
                }
            } else {
                LOGGER.warn("no texture unit update, because it is null or not live at suboverlay_" + number);
            }

            if (texture != null && texture.isLive()) {
                if (isTextureDataDirty) {
                    LOGGER.debug("call texture's dataChanged method");
                    // updateImage raises this flag, so each new image leads to one texture write.
                    texture.dataChanged(this);
                    isTextureDataDirty = false;
                }
            } else {
                LOGGER.warn("no texture update, because it is null or not live at suboverlay_" + number);
            }

        } catch (InvalidListenerSetTimingException ex) {
            // Errors are logged and not rethrown; the failing request and any after it keep their
            // flags and are retried on the next call.
            LOGGER.error("InvalidListenerSetTimingException:", ex);

        } catch (Exception ex) {
            LOGGER.error("Exception: ", ex);
        }
    }

    /**
     * Nothing is released on shutdown.
     */
    @Override
    public void appShutdown() {
    }

    /**
     * Only a Geometry argument is acted on; a bounds callback for any other node is only logged.
     */
    @Override
    public void updateNodeBoundsChanges(Object object) {

        LOGGER.debug("updateNodeBoundsChanges - suboverlay_" + number);

        if (object instanceof Geometry) {
            setGeometryBounds();
        }
    }

    /**
     * Writes the 12 floats as four 3-component vertices; errors are logged and not rethrown, and
     * because the bounds flag was already cleared, a failed write is not requested again.
     */
    private synchronized void setGeometryBounds() {

        LOGGER.debug("setGeometryBounds - suboverlay_" + number);
        try {
            // 3 components per vertex
            geometry.setVertices(3, vertices);

        } catch (InvalidWriteTimingException ex) {
            LOGGER.error("InvalidWriteTimingException: ", ex);

        } catch (Exception ex) {
            LOGGER.error("Exception: ", ex);
        }

    }

    /**
     * Dispatches on the node's type. The method itself holds no lock, but each branch calls a
     * synchronized setter, so the writes do not interleave with updateImage or setVisible.
     */
    @Override
    public void updateNodeDataChanges(Object object) {

        LOGGER.debug("updateNodeDataChanges - suboverlay_" + number);

        if (object instanceof Appearance) {
            setAppearanceAttributes();

        } else if (object instanceof Geometry) {
            setGeometryData();

        } else if (object instanceof Texture) {
            setTextureValues();

        } else if (object instanceof TextureUnit) {
            setTextureUnitValues();
        }
    }

    /**
     * Reinstalls the single texture unit and applies the current visible value; after
     * construction, visibility reaches the appearance only here.
     */
    private synchronized void setAppearanceAttributes() {

        LOGGER.debug("setAppearanceAttributes - suboverlay_" + number);

        try {

            appearance.setTextureUnits(new TextureUnit[] { textureUnit }, 1);
            appearance.setVisible(visible);

        } catch (InvalidWriteTimingException ex) {

            LOGGER.error("InvalidWriteTimingException: ", ex);

        } catch (Exception ex) {
            LOGGER.error("Exception: ", ex);
        }
    }

    /**
     * One set of 2-component coordinates, matching the four vertices.
     */
    private synchronized void setGeometryData() {

        LOGGER.debug("setGeometryData - suboverlay_" + number);
        try {

            // 2D texture coordinates
            geometry.setTextureCoordinates(new int[] { 2 }, new float[][] { textureCoordinates });

        } catch (InvalidWriteTimingException ex) {

            LOGGER.error("InvalidWriteTimingException: ", ex);

        } catch (Exception ex) {

            LOGGER.error("Exception: ", ex);
        }
    }

    /**
     * Hands the texture the component from the latest updateImage, using the format chosen in the
     * constructor.
     */
    private synchronized void setTextureValues() {

        LOGGER.debug("setTextureValues - suboverlay_" + number);

        try {
            texture.setSources(0, textureFormat, new TextureComponent2D[] { textureComponent2D }, 1);

        } catch (InvalidWriteTimingException ex) {

            LOGGER.error("InvalidWriteTimingException: ", ex);

        } catch (Exception ex) {

            LOGGER.error("Exception: ", ex);

        }
    }

    /**
     * Re-attaches the texture and texture attributes set up in the constructor.
     */
    private synchronized void setTextureUnitValues() {

        LOGGER.debug("setTextureUnitValues - suboverlay_" + number);
        try {
            textureUnit.setTexture(texture);
            textureUnit.setTextureAttributes(textureAttributes);

        } catch (InvalidWriteTimingException ex) {
            LOGGER.error("InvalidWriteTimingException: ", ex);

        } catch (Exception ex) {
            LOGGER.error("Exception: ", ex);
        }

    }

    /**
     * Only records the value; it reaches the appearance through setAppearanceAttributes after the
     * next updateSceneGraph on a live appearance.
     */
    public synchronized void setVisible(boolean visible) {
        this.visible = visible;
        isAppearanceDataDirty = true;
    }

}
