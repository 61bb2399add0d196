/*
 * Builds and maintains a scene-graph branch that shows a 2D text overlay: a group holds a
 * transform group, which holds a shape whose geometry comes from an InteractiveText2D and whose
 * appearance carries an emissive material. Setters for position, size, screen size and visibility
 * only update fields, the shared translation matrix and volatile dirty flags. updateSceneGraph
 * then asks each live node that has a dirty flag for an update, passing this object. The
 * updateNodeBoundsChanges and updateNodeDataChanges callbacks write the pending matrix, geometry,
 * visibility and colour into the nodes. Text activation events switch between the active and
 * passive colour and are forwarded to the OverlayElement.
 */
package com.melrelia.causetree.element.factory.provider.overlay;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.factory.provider.text2d.InteractiveText2D;
import com.melrelia.causetree.element.factory.provider.text2d.TextObserver;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;

import org.j3d.aviatrix3d.AlphaAttributes;
import org.j3d.aviatrix3d.Appearance;
import org.j3d.aviatrix3d.BoundingBox;
import org.j3d.aviatrix3d.DepthAttributes;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.aviatrix3d.Material;
import org.j3d.aviatrix3d.Node;
import org.j3d.aviatrix3d.PolygonAttributes;
import org.j3d.aviatrix3d.Shape3D;
import org.j3d.aviatrix3d.TextureAttributes;
import org.j3d.aviatrix3d.TransformGroup;
import org.j3d.aviatrix3d.rendering.BoundingVolume;
import org.j3d.maths.vector.Matrix4d;
import org.j3d.maths.vector.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Text2DOverlay implements Overlay, TextObserver {

	private final static Logger LOGGER = LoggerFactory.getLogger(Text2DOverlay.class);
	
	// the activeVisualisation constants
	public final static String COLOR_ACTIVE_VISUALIZATION = "color";

	// class members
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
	private boolean clipAlpha;
	private boolean hasAlpha;
	private boolean visible = true;
	private String name;
	/**
	 * Starts at {1,1}, so the first setSceenSize call scales the unit plane to exactly the new
	 * pixel size.
	 */
	private int[] sceenSize = new int[]{1,1};
	private boolean relativePositionAdjustment = true;
	private float planeWidth = 1;
	private float planeHeight = 1;
	private InteractiveText2D interactiveText2D;
	private Shape3D shape;
	private Appearance appearance;
	private Matrix4d matrix;
	/**
	 * Defaults to a single empty entry, so by default activation leaves the colour unchanged and
	 * only deactivation resets it to the passive one.
	 */
	private String[] activeVisualization = {""};
	private float[] passiveColor = {0.9f, 0.9f, 0.9f};
	private float[] activeColor = {0.9f, 0.9f, 0.9f};
	/**
	 * Cloned so that later writes to color never alias passiveColor or activeColor.
	 */
	private float[] color = passiveColor.clone();
	private float passiveTransparency = 1f;
	private float activeTransparency = 1f;
	private float transparency = passiveTransparency;
	/**
	 * Volatile flags set by the setters and cleared in updateSceneGraph once the matching node has
	 * been told to update.
	 */
	private volatile boolean isTransformgroupBoundsDirty;
	private volatile boolean isShapeDirty;
	private volatile boolean isAppearanceDirty;
	private volatile boolean isMaterialDirty;
	// end class members
	
	public Text2DOverlay(OverlayElement overlayElement, String name) {
		
		LOGGER.debug("initiate Text2DOverlay: " + name);
		this.overlayElement = overlayElement;
		this.name = name;
		visible = true;
		position = new int[2];
		size = new int[2];
		
		material = new Material();
		material.setEmissiveColor(color);
		material.setTransparency(transparency);
		
		overlayGroup = new Group();
		overlayTransformGroup = new TransformGroup();
		matrix = new Matrix4d();
		matrix.setIdentity();
		overlayTransformGroup.setTransform(matrix);
		overlayGroup.addChild(overlayTransformGroup);
		
		buildPolygonAttributes();
		buildAlphaAttributes();
		buildDepthAttributes();
		
		// shape
		interactiveText2D = new InteractiveText2D(name, this);
		shape = new Shape3D();
		shape.setGeometry(interactiveText2D.getText2D());

		// appearance
		appearance = new Appearance();
		appearance.setMaterial(material);
		appearance.setPolygonAttributes(polygonAttributes);
		appearance.setAlphaAttributes(alphaAttributes);

		// final connecting
		shape.setAppearance(appearance);
		overlayTransformGroup.addChild(shape);
	}

	@Override
	public synchronized void branchComposing() throws BranchCompositionException {
		// Sets the translation before the branch is used, computing the size from the text when it
		// is still zero.
		calculatePosition();
		
		// TODO -> add all necessary operations for linking of branches in this method
	}

	@Override
	public synchronized void branchDecomposing() {
		// TODO -> add all necessary operations for dismissing of branches in this method
		
	}

	public synchronized void buildNewText2D(final String fontName, final String fontStyle, final double flatness) {
		interactiveText2D.buildNewText2D(fontName, fontStyle, flatness);
		// Marks the shape so the next updateSceneGraph triggers the bounds callback, which
		// reassigns the rebuilt geometry.
		isShapeDirty = true;
		calculatePosition();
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
		// Each requested dimension is clamped to the text size, and zero or negative means "use
		// the text size". For text {120,30}, a request of {200,0} becomes {120,30}. The caller's
		// array is overwritten with the clamped values.
		int[] textSizeArray = getTextSize();
		boolean sizeDirty = false;
		if (sizeArray[0] > textSizeArray[0]  || sizeArray[0] <= 0) {
			sizeArray[0] = textSizeArray[0];
		}
		if (size[0] != sizeArray[0] && sizeArray[0] > 0) {
			size[0] = sizeArray[0];
			sizeDirty = true;
		}
		
		if (sizeArray[1] > textSizeArray[1] || sizeArray[1] <= 0) {
			sizeArray[1] = textSizeArray[1];
		}
		
		if (size[1] != sizeArray[1] && sizeArray[1] > 0) {
			size[1] = sizeArray[1];
			sizeDirty = true;
		}

		if (sizeDirty) {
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
		// Position is only recalculated when a coordinate actually changes.
		if (position[0] != positionArray[0] || position[1] != positionArray[1]) {
			position[0] = positionArray[0];
			position[1] = positionArray[1];
			positionDirty = true;
		}
		if (positionDirty) {
			calculatePosition();
		}
	}

	@Override
	public synchronized void setRelativePositionAdjustment(boolean relativePositionAdjustment) {
		// is relative adjustment already set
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
		
		// Plane size is scaled by the ratio of new to old screen size. From {1,1} to {800,600},
		// the plane becomes 800x600; a later {1600,600} doubles only the width. The stored screen
		// size is a copy of the caller's array.
		float changeFactorX = (float) sceenSize[0] / (float) this.sceenSize[0];
		float changeFactorY = (float) sceenSize[1] / (float) this.sceenSize[1];
		planeWidth *= changeFactorX;
		planeHeight *= changeFactorY;
		LOGGER.debug("plane width: " +planeWidth + "p, plane height: " +planeHeight + "p");
		this.sceenSize = sceenSize.clone();
		calculatePosition();
	}

	private synchronized void calculatePosition() {
		// if size is not computed yet
		if (size[0] == 0 || size[1] == 0) {
			// calculate it
			size = getTextSize();
		}
		LOGGER.debug("overlay bounds, x:" +position[0] + ", y:" +position[1] + ", width:" +size[0] + ", height:" +size[1]);
		LOGGER.debug("overlays zero location, x: " + (-planeWidth/2f) + ", y: " + (planeHeight/2f));
		Vector3d loc = new Vector3d();
		// In relative mode, position is a percentage of the plane. With an 800x600 plane and
		// position {25,10}: x = -400 + 200 = -200 and y = 300 - 60 = 240. In absolute mode,
		// position is in plane units, so x = -400 + 25 = -375. The origin is the plane's top-left
		// corner and y grows downward.
		if (relativePositionAdjustment) {
			// TODO: add here the size adjustment to keep the distance proportional
			float positionX = planeWidth/100f * position[0];
			float positionY = planeHeight/100f * position[1];
			loc.x = -planeWidth/2f + positionX;
			loc.y = planeHeight/2f + (-1) * positionY;
			loc.z = -1;
		} else {
			loc.x = -planeWidth/2f + position[0];
			loc.y = planeHeight/2f + (-1) * position[1];
			loc.z = -1;
		}
		LOGGER.debug("overlay location: " + loc.toString());
		// Only the shared matrix is changed here; it reaches the transform group in
		// updateNodeBoundsChanges after updateSceneGraph runs.
		matrix.setTranslation(loc);
		isTransformgroupBoundsDirty = true;
	}

	@Override
	public synchronized void textActivating(boolean isTextActive, String textName, String[] text) {
		if (isTextActive) {
			// check if color shall be changed
			if (hasActiveVisualization(COLOR_ACTIVE_VISUALIZATION)) {
				color = activeColor.clone();
				transparency = activeTransparency;
			}
		}
		else {
			color = passiveColor.clone();
			transparency = passiveTransparency;
		}
		
		// The material is marked dirty even when the colour did not change, and the event always
		// reaches the overlay element.
		isMaterialDirty = true;
		overlayElement.textActivating(isTextActive, textName, text);
	}
	
	private boolean hasActiveVisualization(final String viualisation) {
		for (String v : activeVisualization) {
			if (v.equals(viualisation)) {
				return true;
			}
		}
		return false;
	}

	public synchronized void updateNodeBoundsChanges(final Object object) {
		LOGGER.debug("updateNodeBoundsChanges:" + name);
		if (object instanceof Shape3D) {
			try {
				// Reassigning geometry picks up text rebuilt by buildNewText2D; this write is
				// allowed only inside the bounds callback.
				shape.setGeometry(interactiveText2D.getText2D());
			} catch (InvalidWriteTimingException ex) {
				LOGGER.error("InvalidWriteTimingException: ", ex);
			} 
		}
		else if (object instanceof TransformGroup) {
			try {
				overlayTransformGroup.setTransform(matrix);
			} catch (InvalidWriteTimingException ex) {
				LOGGER.error("InvalidWriteTimingException: ", ex);
			} catch (Exception ex) {
				LOGGER.error("Exception: ", ex);
			}
		}
	}

	public synchronized void updateNodeDataChanges(final Object object) {
		LOGGER.debug("updateNodeDataChanges:" + name);
		if (object instanceof Appearance) {
			try {
				appearance.setMaterial(material);
				// Applies the visibility stored by setVisible.
				appearance.setVisible(visible);
			} catch (InvalidWriteTimingException ex) {
				LOGGER.error("InvalidWriteTimingException: ", ex);
			} catch (Exception ex) {
				LOGGER.error("Exception: ", ex);
			}
		}
		else if (object instanceof Material) {
			try {
				// Writes whichever colour and transparency textActivating last selected.
				material.setEmissiveColor(color);
				material.setTransparency(transparency);
			} catch (InvalidWriteTimingException ex) {
				LOGGER.error("InvalidWriteTimingException: ", ex);
			} catch (Exception ex) {
				LOGGER.error("Exception: ", ex);
			}
		}
	}
	
	@Override
	public synchronized void updateSceneGraph() {		
		try {
			
			// =================================
			if (overlayTransformGroup.isLive()) {
				if(isTransformgroupBoundsDirty) {
					LOGGER.debug("call overlayTransformGroup 'overlay_" + name + "' boundsChanged method");	
					overlayTransformGroup.boundsChanged(this);
					isTransformgroupBoundsDirty = false;
				}
			}
			else {
				LOGGER.debug("no updateSceneGraph of overlay transformGroup ':" + name + "', bacause it is not live");
			}
			// =================================
			if (shape.isLive()) {
				if (isShapeDirty) {
					LOGGER.debug("call shape's boundsChanged method");
					shape.boundsChanged(this);
					isShapeDirty = false;
				}
			}
			else {
				LOGGER.warn("no shape update, because it is not live at interactiveText2D '" + name + "'");
			}
			// =================================
			if (appearance.isLive()) {
				if (isAppearanceDirty) {
					LOGGER.debug("call appearance's dataChanged method");
					appearance.dataChanged(this);
					isAppearanceDirty = false;
				}
			}
			else {
				LOGGER.warn("no appearance update, because it is not live at interactiveText2D '" + name + "'");
			}
			// =================================
			if (material.isLive()) {
				if (isMaterialDirty) {
					LOGGER.debug("call material's dataChanged method");
					material.dataChanged(this);
					isMaterialDirty = false;
				}
			}
			else {
				LOGGER.warn("no appearance update, because it is not live at interactiveText2D '" + name + "'");
			}
			
		} catch (Exception ex) {
			LOGGER.error("Exception:", ex);
		}
	}

	@Override
	public synchronized void appShutdown() {
		LOGGER.debug("appShutdown: " + name);
	}

	public InteractiveText2D getInteractiveText2D() {
		return interactiveText2D;
	}
	
	@Override
	public synchronized boolean isVisible() {
		return visible;
	}

	@Override
	public synchronized void setVisible(boolean visible) {
		// Visibility takes effect only after updateSceneGraph and the appearance data callback.
		this.visible = visible;
		isAppearanceDirty = true;
	}

	private synchronized void buildPolygonAttributes() {
		
		polygonAttributes = new PolygonAttributes();
		// no face culling
		polygonAttributes.setCulledFace(0);
		// 6914 is the GL fill mode
		polygonAttributes.setDrawMode(true, 6914);
		polygonAttributes.setAntiAliased(false);
		polygonAttributes.setPolygonOffset(1.0f, 1.0f);
		polygonAttributes.setFlatShaded(false);
	}
	
	private synchronized void buildAlphaAttributes() {
		if (hasAlpha) {
			alphaAttributes = new AlphaAttributes();
			alphaAttributes.setAlphaCutoff(1.0f);
			textureAttributes.setBlendColor(0.0f, 0.0f, 0.0f, 1.0f);
		}
	}
	
	/**
	 * Utility method to set up basic depth attributes for a appearances.
	 */
	private synchronized void buildDepthAttributes() {
		
		depthAttributes = new DepthAttributes();

		if (clipAlpha) {
			// 517 is the GL not-equal depth function
			depthAttributes.setDepthFunction(517);
		}
		depthAttributes.enableDepthWrite(false);
	}
	
	@Override
	public synchronized int[] getPosition() {
		return position.clone();
	}

	@Override
	public synchronized int[] getSize() {
		return size.clone();
	}

	@Override
	public synchronized boolean contains(Integer[] pos) {
		// if size is not computed yet
		if (size[0] == 0 || size[1] == 0) {
			// calculate it
			size = getTextSize();
		}
		
		// Builds the hit rectangle in the same units as the position. With an 800x600 plane,
		// position {25,10} and size {120,30}, the rectangle is (200,60,120,30). pos needs two
		// non-null entries.
		Rectangle rectangle = new Rectangle();
		if (relativePositionAdjustment) {
			rectangle.x = (int) (planeWidth/100f * position[0]);
			rectangle.y = (int) (planeHeight/100f * position[1]);
		} else {
			rectangle.x = position[0];
			rectangle.y = position[1];
		}
		rectangle.width = size[0];
		rectangle.height = size[1];
		
		// Rectangle.contains excludes the right and bottom edges: for that rectangle, (319,89) is
		// inside and (320,89) is not.
		return rectangle.contains(new Point(pos[0],pos[1]));
	}

	private synchronized int[] getTextSize() {
		BoundingVolume boundingVolume = interactiveText2D.getBoundingVolume();
		int[] sizeArray = new int[2];
		// Returns {0,0} when the text has no bounds or when the bounds are not a box. Callers
		// treat zero as "not computed yet".
		if (boundingVolume == null) {
			return sizeArray;
		}
		if (boundingVolume instanceof BoundingBox) {
			float[] size = new float[3];
			((BoundingBox) boundingVolume).getSize(size);
			// Float extents are truncated, so 119.8 becomes 119.
			sizeArray[0] = (int)size[0];
			sizeArray[1] = (int)size[1];
			LOGGER.info("text2d - size: " + Arrays.toString(sizeArray));
			return sizeArray;
		}
		return sizeArray;
	}

	@Override
	public synchronized Node getOverlayGroup() {
		return overlayGroup;
	}

	@Override
	public synchronized String getName() {
		return name;
	}

	public synchronized void setActiveVisualization(String[] activeVisualisation) {
		if (activeVisualisation == null) {
			return;
		}
		// A copy is stored; a null argument keeps the previous list.
		this.activeVisualization = activeVisualisation.clone();
	}

	public synchronized void setPassiveColor(float[] passiveColor) {
		if (passiveColor == null || passiveColor.length != 4) {
			return;
		}
		// Expects RGB plus transparency, for example {1,0,0,0.5}. The new values are used from the
		// next deactivation onward, not immediately.
		this.passiveColor = Arrays.copyOf(passiveColor, 3);
		passiveTransparency = passiveColor[3];
	}

	public synchronized void setActiveColor(float[] activeColor) {
		if (activeColor == null || activeColor.length != 4) {
			return;
		}
		// Takes the same four-value layout as setPassiveColor and is used on the next activation
		// if "color" is an active visualization.
		this.activeColor = Arrays.copyOf(activeColor, 3);
		activeTransparency = activeColor[3];
	}
	
}
