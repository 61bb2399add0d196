/*
 * Shows one image from a set as a screen-aligned overlay in an Aviatrix3D scene, splitting its
 * area into rectangles that each become an ImageSubOverlay shape under a single TransformGroup.
 * The size, position, screen-size and position-mode setters recompute a translation into a shared
 * matrix and mark it dirty. updateSceneGraph then asks the live group for a bounds callback, and
 * updateNodeBoundsChanges writes the matrix there. setImageArray must succeed before sizing or
 * composing, because clamping and image loading read the stored array and the active image's size.
 * Most methods synchronize on the instance, so the setters and the render callbacks do not
 * interleave.
 */
package com.melrelia.causetree.element.factory.provider.overlay;

import com.melrelia.causetree.element.api.BranchCompositionException;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.j3d.aviatrix3d.AlphaAttributes;
import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.DepthAttributes;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.aviatrix3d.Material;
import org.j3d.aviatrix3d.Node;
import org.j3d.aviatrix3d.PolygonAttributes;
import org.j3d.aviatrix3d.TextureAttributes;
import org.j3d.aviatrix3d.TransformGroup;
import org.j3d.maths.vector.Matrix4d;
import org.j3d.maths.vector.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For each divided area of the overlay a shape with the buffered image is
 * created. Changes of the transformation are applied to the scene graph in the
 * <b>update</b> callbacks of the aviatrix3D rendering cycle.
 * 
 */
public class ImageOverlay implements Overlay {

	private static final Logger LOGGER = LoggerFactory.getLogger(ImageOverlay.class);

	private OverlayElement overlayElement;
	private Material material;
	private Group overlayGroup;
	private TransformGroup overlayTransformGroup;
	private PolygonAttributes polygonAttributes;
	private TextureAttributes textureAttributes;
	private DepthAttributes depthAttributes;
	private AlphaAttributes alphaAttributes;
	private int[] position;
	private int[] size;
	private boolean hasAlpha = true;
	private boolean visible = true;
	private Matrix4d matrix;
	private String name;

	/**
	 * Both start at 1, so the first setSceenSize ratio turns the 1×1 plane into the screen size;
	 * for example, {800, 600} gives an 800×600 plane.
	 */
	private int[] sceenSize = { 1, 1 };
	private float planeWidth = 1f;
	private float planeHeight = 1f;
	/**
	 * When true, position is read as a percent of the plane size rather than in plane units.
	 */
	private boolean relativePositionAdjustment;

	private BufferedImage[] overlayImageArray;
	private int activeImageIndex;
	private ImageSubOverlay[] subOverlayArray;
	private int minDivSize;
	/**
	 * The width and height of the active image at the time setImageArray ran; setSize clamps
	 * against them.
	 */
	private int[] overlayImageSizeArray;
	private List<Rectangle> rectangleList;

	/**
	 * Keyed by element path, overlay name and sub-overlay index, and replaced by a new map on each
	 * rebuild.
	 */
	private Map<String, ApplicationUpdateObserver> subOverlayShapeMap;
	/**
	 * Set by calculatePosition and cleared by updateSceneGraph once the bounds callback is
	 * requested.
	 */
	private boolean isTransformgroupBoundsDirty;

	/**
	 * The group, transform group, material and attribute objects are built once here and shared by
	 * every sub-overlay created later; hasAlpha is already true from its initializer, so
	 * buildAlphaAttributes creates the alpha attributes.
	 */
	public ImageOverlay(OverlayElement overlayElement, String name) {
		LOGGER.debug("initiate ImageOverlay: " + name);
		this.overlayElement = overlayElement;
		this.name = name;
		this.position = new int[2];
		this.size = new int[2];
		this.visible = true;
		material = new Material();
		material.setDiffuseColor(new float[] { 1f, 1f, 1f });
		material.setEmissiveColor(new float[] { 0f, 0f, 0f });
		material.setSpecularColor(new float[] { 0f, 0f, 0f });
		material.setTransparency(1f);
		material.setLightingEnabled(false);
		overlayGroup = new Group();
		overlayTransformGroup = new TransformGroup();
		matrix = new Matrix4d();
		matrix.setIdentity();
		overlayTransformGroup.setTransform(matrix);
		overlayGroup.addChild(overlayTransformGroup);
		buildTextureAttributes();
		buildPolygonAttributes();
		buildAlphaAttributes();
		buildDepthAttributes();
		minDivSize = 1;
		subOverlayShapeMap = new HashMap<String, ApplicationUpdateObserver>(0);
		subOverlayArray = new ImageSubOverlay[0];
	}

	/**
	 * Rejects a null array or a null entry at the current active index and keeps the previous
	 * array; only the active image's dimensions are recorded.
	 */
	public synchronized void setImageArray(BufferedImage[] overlayImageArray) {
		if (overlayImageArray == null) {
			LOGGER.error("image array is null at overlay '" + name + "'");
			return;
		} else if (overlayImageArray[activeImageIndex] == null) {
			LOGGER.error("active image " + activeImageIndex + " is null at overlay '" + name + "'");
			return;
		}
		this.overlayImageArray = overlayImageArray;
		this.overlayImageSizeArray = new int[] { overlayImageArray[activeImageIndex].getWidth(),
				overlayImageArray[activeImageIndex].getHeight() };
	}

	public synchronized int getActiveImageIndex() {
		return activeImageIndex;
	}

	/**
	 * Stores the index modulo the array length (4 with three images stores 1), then hands each
	 * existing sub-overlay an image; overlayImageArray must already be set.
	 */
	public synchronized void setActiveImageIndex(int activeImageIndex) {
		// A click past the last image starts again at the first.
		this.activeImageIndex = activeImageIndex % overlayImageArray.length;
		for (ImageSubOverlay imageSubOverlay : subOverlayArray) {
			imageSubOverlay.updateImage(overlayImageArray[activeImageIndex]);
		}
	}

	@Override
	public synchronized void branchComposing() throws BranchCompositionException {
		initSubOverlays();
		for (ImageSubOverlay imageSubOverlay : subOverlayArray) {
			imageSubOverlay.updateImage(overlayImageArray[activeImageIndex]);
		}
		calculatePosition();
	}

	@Override
	public synchronized void branchDecomposing() {

	}

	/**
	 * Returns the current map object; each rebuild swaps in a new map, so a map fetched earlier
	 * does not reflect later rebuilds.
	 */
	public Map<String, ApplicationUpdateObserver> getSubOverlayMap() {
		return subOverlayShapeMap;
	}

	@Override
	public synchronized void setSize(int[] sizeArray) {
		if (sizeArray == null) {
			LOGGER.error("size array is null");
			return;
		}
		if (sizeArray.length != 2) {
			LOGGER.error("size array length not 2: " + Arrays.toString(sizeArray));
			return;
		}
		boolean sizeDirty = false;
		if (sizeArray[0] > overlayImageSizeArray[0] || sizeArray[0] <= 0) {
			sizeArray[0] = overlayImageSizeArray[0];
		}
		if (this.size[0] != sizeArray[0] && sizeArray[0] > 0) {
			this.size[0] = sizeArray[0];
			sizeDirty = true;
		}
		if (sizeArray[1] > overlayImageSizeArray[1] || sizeArray[1] <= 0) {
			sizeArray[1] = overlayImageSizeArray[1];
		}
		if (this.size[1] != sizeArray[1] && sizeArray[1] > 0) {
			this.size[1] = sizeArray[1];
			sizeDirty = true;
		}
		if (sizeDirty) {
			initSubOverlays();
			for (ImageSubOverlay imageSubOverlay : subOverlayArray) {
				imageSubOverlay.updateImage(overlayImageArray[activeImageIndex]);
				// Newly built sub-overlays do not carry the current visibility, so it is applied
				// here.
				imageSubOverlay.setVisible(visible);
			}
			calculatePosition();
		}
	}

	@Override
	public synchronized void setPosition(int[] positionArray) {
		if (positionArray == null) {
			LOGGER.error("position array is null");
			return;
		}
		if (positionArray.length != 2) {
			LOGGER.error("position array length not 2: " + Arrays.toString(positionArray));
			return;
		}
		boolean positionDirty = false;
		// An unchanged position skips the recalculation.
		if (this.position[0] != positionArray[0] || this.position[1] != positionArray[1]) {
			this.position[0] = positionArray[0];
			this.position[1] = positionArray[1];
			positionDirty = true;
		}
		if (positionDirty) {
			calculatePosition();
		}
	}

	@Override
	public synchronized void setRelativePositionAdjustment(boolean relativePositionAdjustment) {
		if (this.relativePositionAdjustment == relativePositionAdjustment) {
			return;
		}
		this.relativePositionAdjustment = relativePositionAdjustment;
		calculatePosition();
	}

	@Override
	public synchronized void setSceenSize(int[] sceenSize) {
		if (sceenSize == null || sceenSize[0] == 0 || sceenSize[1] == 0) {
			return;
		}
		LOGGER.debug("sceen size, width:" + sceenSize[0] + "p, height:" + sceenSize[1] + "p");
		float changeFactorX = (float) sceenSize[0] / this.sceenSize[0];
		float changeFactorY = (float) sceenSize[1] / this.sceenSize[1];
		this.planeWidth *= changeFactorX;
		this.planeHeight *= changeFactorY;
		LOGGER.debug("plane width: " + planeWidth + "p, plane height: " + planeHeight + 'p');
		this.sceenSize = sceenSize.clone();
		calculatePosition();
	}

	/**
	 * The plane is centred on the origin with its top-left at (-planeWidth/2, planeHeight/2), and
	 * the translation points at the overlay's left edge and bottom edge (top minus height). With
	 * an 800×600 plane, position {10, 20} and height 50, absolute mode gives (-390, 230), and
	 * relative mode takes 10% and 20% of the plane, 80 and 120, giving (-320, 130).
	 */
	private synchronized void calculatePosition() {
		if (size[0] == 0 || size[1] == 0) {
			return;
		}
		LOGGER.debug("overlay bounds, x:" + position[0] + ", y:" + position[1] + ", width:" + size[0] + ", height:"
				+ size[1]);
		LOGGER.debug("overlays zero location, x: " + (-planeWidth / 2) + ", y: " + (planeHeight / 2));
		Vector3d loc = new Vector3d();
		if (relativePositionAdjustment) {
			float positionX = planeWidth / 100 * position[0];
			float positionY = planeHeight / 100 * position[1];
			loc.x = -planeWidth / 2 + positionX;
			loc.y = planeHeight / 2 - size[1] - positionY;
			loc.z = -1.01;
		} else {
			loc.x = -planeWidth / 2 + position[0];
			loc.y = planeHeight / 2 - size[1] - position[1];
			loc.z = -1.01;
		}
		LOGGER.debug("overlays location: " + loc.toString());
		matrix.setTranslation(loc);
		// The transform group is not written here; the flag makes updateSceneGraph request a
		// bounds callback, where the write is allowed.
		isTransformgroupBoundsDirty = true;
	}

	/**
	 * Rebuilds children, array and map from the rectangles that OverlayUtilities.subdivide returns
	 * for the current size; each sub-overlay gets the shared attributes and material, and a zero
	 * size leaves everything as it was.
	 */
	private synchronized void initSubOverlays() {
		if (size[0] == 0 || size[1] == 0) {
			return;
		}
		rectangleList = OverlayUtilities.subdivide(size, minDivSize, 256);
		if (LOGGER.isDebugEnabled()) {
			for (Rectangle rectangle : rectangleList) {
				LOGGER.debug("rectangle: '" + rectangle + "'");
			}
		}
		// Old shapes are detached first, so the group holds only the current subdivision.
		overlayTransformGroup.removeAllChildren();
		subOverlayArray = new ImageSubOverlay[rectangleList.size()];
		subOverlayShapeMap = new HashMap<String, ApplicationUpdateObserver>(rectangleList.size());
		for (int i = 0; i < rectangleList.size(); i++) {
			subOverlayArray[i] = new ImageSubOverlay(i, rectangleList.get(i), hasAlpha, polygonAttributes,
					depthAttributes, textureAttributes, alphaAttributes, material);
			overlayTransformGroup.addChild(subOverlayArray[i].getShape());
			subOverlayShapeMap.put(
					overlayElement.getTreeElement().getElementPath() + "/overlay_" + name + "/subOverlay_" + i,
					subOverlayArray[i]);
		}
	}

	private synchronized void buildTextureAttributes() {
		textureAttributes = new TextureAttributes();
		textureAttributes.setBlendColor(0f, 0f, 0f, 1f);
	}

	private synchronized void buildPolygonAttributes() {
		polygonAttributes = new PolygonAttributes();
		polygonAttributes.setCulledFace(0);
		// 6914 = GL_FILL
		polygonAttributes.setDrawMode(true, 6914);
		polygonAttributes.setAntiAliased(false);
		polygonAttributes.setPolygonOffset(1.0f, 1.0f);
		polygonAttributes.setFlatShaded(false);
	}

	private synchronized void buildAlphaAttributes() {
		// An alpha test of not-equal against cutoff 0 discards only fragments whose alpha is
		// exactly 0.
		if (hasAlpha) {
			alphaAttributes = new AlphaAttributes();
			alphaAttributes.setAlphaCutoff(0f);
			// 517 = GL_NOTEQUAL
			alphaAttributes.setAlphaFunction(517);
		}
	}

	private synchronized void buildDepthAttributes() {
		depthAttributes = new DepthAttributes();
		// With depth writes off, the overlay's shapes leave the depth buffer unchanged.
		depthAttributes.enableDepthWrite(false);
	}

	@Override
	public Node getOverlayGroup() {
		return overlayGroup;
	}

	@Override
	public synchronized boolean isVisible() {
		return visible;
	}

	@Override
	public synchronized void setVisible(boolean visible) {
		// This reaches the current sub-overlays only; setSize reapplies it after a rebuild.
		this.visible = visible;
		for (ImageSubOverlay imageSubOverlay : subOverlayArray) {
			imageSubOverlay.setVisible(visible);
		}
	}

	/**
	 * Aviatrix3D calls this in its update phase after boundsChanged(this), when setTransform is
	 * permitted, and the calculated matrix is copied in; any object other than a TransformGroup is
	 * ignored.
	 */
	public synchronized void updateNodeBoundsChanges(Object object) {
		LOGGER.debug("updateNodeBoundsChanges:" + name);
		if (object instanceof TransformGroup) {
			try {
				overlayTransformGroup.setTransform(matrix);
			} catch (InvalidWriteTimingException ex) {
				LOGGER.error("InvalidWriteTimingException: ", ex);
			} catch (Exception ex) {
				LOGGER.error("Exception: ", ex);
			}
		}
	}

	public synchronized void updateNodeDataChanges(Object object) {
		LOGGER.debug("updateNodeDataChanges:" + name);
	}

	/**
	 * When the group is live and the position changed, this requests the bounds callback and
	 * clears the flag; while the group is not live the flag stays set, so the request is made on
	 * the first call after it goes live.
	 */
	@Override
	public synchronized void updateSceneGraph() {
		try {
			if (overlayTransformGroup.isLive()) {
				if (isTransformgroupBoundsDirty) {
					LOGGER.debug("call overlayTransformGroup 'overlay_" + name + "' boundsChanged method");
					overlayTransformGroup.boundsChanged(this);
					isTransformgroupBoundsDirty = false;
				}
			} else {
				LOGGER.debug("no updateSceneGraph of overlay transformGroup ':" + name
						+ "', bacause it is not live");
			}
		} catch (Exception ex) {
			LOGGER.error("Exception:", ex);
		}
	}

	@Override
	public synchronized void appShutdown() {
		LOGGER.debug("appShutdown: " + name);
	}

	@Override
	public synchronized int[] getPosition() {
		// A copy, so callers cannot alter the stored position.
		return position.clone();
	}

	@Override
	public synchronized boolean contains(Integer[] pos) {
		Rectangle rectangle = new Rectangle();
		if (relativePositionAdjustment) {
			rectangle.x = (int) (planeWidth / 100 * position[0]);
			rectangle.y = (int) (planeHeight / 100 * position[1]);
		} else {
			rectangle.x = position[0];
			rectangle.y = position[1];
		}
		rectangle.width = size[0];
		rectangle.height = size[1];
		return rectangle.contains(new Point(pos[0], pos[1]));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int[] getSize() {
		return size.clone();
	}
}
