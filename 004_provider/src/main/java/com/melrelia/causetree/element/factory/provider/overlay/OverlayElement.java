/*
 * Builds and drives a 2D overlay layer: an Aviatrix3D scene with its own viewpoint, orthographic
 * view and viewport, into which named text and image overlays are placed. Configuration arrives
 * through setConfigValue. allConfigValuesSet then loads the listed overlay data files into
 * per-name OverlayData records and turns each record into a Text2DOverlay or ImageOverlay, plus an
 * optional color or image background. Branch composing applies positions and sizes, then
 * subscribes to the canvas element's dimension, mouse and key messages. callMessage routes those
 * messages, and the text commands, to resizing, cursor toggling, image stepping, typed text or the
 * canvas navigation. While the renderer is enabled, scene changes are deferred through dirty
 * flags, which updateSceneGraph turns into bounds or data callbacks.
 */
package com.melrelia.causetree.element.factory.provider.overlay;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.MessageConnection;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;
import com.melrelia.causetree.element.factory.provider.canvas.NewtCanvas;
import com.melrelia.causetree.element.factory.provider.canvas.navigation.AInputHandler;
import com.melrelia.causetree.element.factory.provider.canvas.navigation.KeyHandler;
import com.melrelia.causetree.element.factory.provider.canvas.navigation.MouseHandler;
import com.melrelia.causetree.element.factory.provider.canvas.navigation.Navigation;
import com.melrelia.causetree.element.factory.provider.text2d.InteractiveText2D;
import com.melrelia.causetree.element.factory.provider.text2d.Text2DElement;
import com.melrelia.causetree.element.factory.provider.utils.BufferedImageManager;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.PrimitivObjectArrayConverter;
import com.melrelia.valuebundle.aliashandler.api.AliasHandlerException;
import com.melrelia.valuebundle.core.ConfigHandler;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.Background;
import org.j3d.aviatrix3d.ColorBackground;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.ImageBackground;
import org.j3d.aviatrix3d.InvalidListenerSetTimingException;
import org.j3d.aviatrix3d.NodeUpdateListener;
import org.j3d.aviatrix3d.SimpleLayer;
import org.j3d.aviatrix3d.SimpleScene;
import org.j3d.aviatrix3d.SimpleViewport;
import org.j3d.aviatrix3d.TransformGroup;
import org.j3d.aviatrix3d.ViewEnvironment;
import org.j3d.aviatrix3d.Viewpoint;
import org.j3d.maths.vector.Matrix4d;
import org.j3d.maths.vector.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements NodeUpdateListener so that the boundsChanged and dataChanged requests made in
 * updateSceneGraph come back to updateNodeBoundsChanges and updateNodeDataChanges, where nodes are
 * added to the live root group. The shared state is two name-keyed maps: overlayDataMap holds the
 * parsed settings and overlayMap the built overlays, with the same overlay name as the key in
 * both.
 */
public class OverlayElement extends Abstract3DElement implements NodeUpdateListener {

  /** The logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(OverlayElement.class);

  /**
   * Value names read from configuration. OVERLAY is the group setConfigValue tests for,
   * OVERLAY_COMPONENTS names the bundle that loadOverlayData walks in each overlay data file, and
   * the background names are accepted under any group other than OVERLAY.
   */
  public static final VName OVERLAY_DATA_FILE = buildValueName("overlay-data-file");
  public static final VName OVERLAY = buildValueName("overlay");
  public static final VName DATA_TYPE = buildValueName("data-type");
  public static final VName VISIBLE = buildValueName("visible");
  public static final VName OVERLAY_COMPONENTS = buildValueName("overlay-components");
  public static final VName BACKGROUND = buildValueName("background");
  public static final VName BACKGROUND_FILE = buildValueName("background-file");
  public static final VName BACKGROUND_TYPE = buildValueName("background-type");
  public static final VName BACKGROUND_COLOR = buildValueName("background-color");
  public static final VName PASSIVE_COLOR = buildValueName("passive-color");
  public static final VName ACTIVE_COLOR = buildValueName("active-color");
  public static final VName DEFAULT_SCREEN_SIZE = buildValueName("default-screen-size");
  public static final VName RELATIVE_POSITION_ADJUSTMENT =
          buildValueName("relative-position-adjustment");

  /**
   * When IMAGE_FILE is the last segment of a component name, its value gives that overlay's image
   * list and marks images for loading.
   */
  public static final VName IMAGE_FILE = buildValueName("image-file");
  public static final VName VISIBLE_IMAGE = buildValueName("visible-image");

  /**
   * Matched against the last segment of component names. For example, a definition grouped under
   * 'score' and ending in POSITION sets the position of overlay 'score'.
   */
  public static final VName TYPE = buildValueName("type");
  public static final VName POSITION = buildValueName("position");
  public static final VName SIZE = buildValueName("size");

  /**
   * Type strings compared with each OverlayData type and with backgroundType. IMAGE_TYPE selects
   * an ImageOverlay in buildOverlays and an ImageBackground in buildBackground.
   */
  private static final String IMAGE_TYPE = "image";

  /**
   * Selects a Text2DOverlay in buildOverlays.
   */
  private static final String TEXT_TYPE = "text";

  /**
   * Used only as a background type in buildBackground. An overlay record with this type is not
   * built by buildOverlays.
   */
  private static final String COLOR_TYPE = "color";

  /** The overlay data file paths. */
  private Path[] overlayDataFileUriArray;

  /** The screen size. */
  private int[] screenSize = {800, 600};

  /**
   * Passed unchanged to every overlay in buildOverlays. It is set by the
   * relative-position-adjustment value and is true when that value is not configured.
   */
  private boolean relativePositionAdjustment = true;

  /** The visible flag. */
  private boolean visible;

  /** The overlay map. */
  private Map<String, Overlay> overlayMap;

  /** The overlay data map. */
  private Map<String, OverlayData> overlayDataMap;

  /** The root group. */
  private Group rootGroup;

  /** The layer. */
  private SimpleLayer layer;

  /** The canvas message connection. */
  private MessageConnection canvasMessageConnection;

  /** The viewport. */
  private SimpleViewport viewport;

  /** The view environment. */
  private ViewEnvironment viewEnvironment;

  /** The navigation. */
  private Navigation navigation;

  /** The text. */
  private String[] text = {""};

  /** The overlay data file dirty flag. */
  private boolean isOverlayDataFileDirty;

  /**
   * Set when loadOverlayData stores any image file list. buildOverlays loads images for
   * ImageOverlays only while it is set.
   */
  private boolean isImageFileDirty;

  /**
   * Set by buildOverlays when overlays were built while the renderer was enabled. updateSceneGraph
   * then requests a bounds callback and clears it.
   */
  private boolean isRootGroupBoundsDirty;

  /**
   * Set when a background type or file is configured. It is cleared when buildBackground attaches
   * the background directly, or otherwise by updateSceneGraph after its data callback request.
   */
  private boolean isBackgroudDirty;
  /** The dimension resized. */
  private boolean dimensionResized;

  /**
   * Scene for the overlay layer. It holds rootGroup as rendered geometry, together with the active
   * viewpoint and background.
   */
  private SimpleScene scene;

  /**
   * Null until buildBackground meets a background type of image or color.
   */
  private Background background;

  /**
   * Four floats handed to ColorBackground.setColor when the background type is color. A
   * background-color value replaces this array with a new one.
   */
  private float[] backgroundColor = {0f, 0f, 0f, 0f};

  /**
   * Compared against 'image' and 'color'. While it is null, buildOverlays builds no background.
   */
  private String backgroundType;

  private BufferedImage backgroundImage;

  /**
   * Set by the background-file value; setting it also marks the background dirty.
   */
  private URI backgroundFileUri;

  /**
   * Instantiates a new overlay element.
   *
   * @param factory the element factory
   * @param elementPath element path
   * @param elementType element type
   */
  public OverlayElement(
          ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType) {
    // No extra parameter is passed to the base class.
    super(factory, elementPath, elementType, null);
    // Runs after the base constructor, so screenSize is still the 800 by 600 default here. A
    // configured or resized size reaches the viewport only later, through dimensionResized and
    // updateSceneGraph.
    initOverlayElement();
  }

  /**
   * Same as the constructor above, but it hands parameter on to the base class.
   */
  public OverlayElement(
          ElementFactoryImpl factory,
          ElementPath elementPath,
          ElementType elementType,
          Object parameter) {
    super(factory, elementPath, elementType, parameter);
    initOverlayElement();
  }

  /**
   * Builds the fixed scene graph once. The pieces are a viewpoint at the origin under a transform
   * group, the root group that later also holds the overlays and background, a scene, its view
   * environment, a viewport, and the layer that getLayer returns. No overlays are created here,
   * only the containers they are later attached to.
   */
  private void initOverlayElement() {
    // Sorted by overlay name, so buildOverlays visits the records in name order.
    overlayDataMap = new TreeMap<String, OverlayData>();
    // Replaced by a HashMap in buildOverlays. Until then it is empty, so the message handlers find
    // no overlays.
    overlayMap = new TreeMap<String, Overlay>();
    // layer
    Viewpoint vp = new Viewpoint();
    // An identity matrix plus a zero translation leaves the viewpoint at the origin, so the
    // symmetric ortho bounds below are centred on it.
    Vector3d position = new Vector3d();
    position.x = 0.0;
    position.y = 0.0;
    position.z = 0.0;
    Matrix4d eyeMatrix = new Matrix4d();
    eyeMatrix.setIdentity();
    eyeMatrix.setTranslation(position);
    TransformGroup viewGroup = new TransformGroup();
    viewGroup.addChild(vp);
    viewGroup.setTransform(eyeMatrix);
    rootGroup = new Group();
    rootGroup.addChild(viewGroup);
    scene = new SimpleScene();
    scene.setRenderedGeometry(rootGroup);
    scene.setActiveView(vp);
    viewEnvironment = scene.getViewEnvironment();
    viewEnvironment.setProjectionType(2);
    // ortho projection depends on canvas size
    viewEnvironment.setOrthoParams(
            -screenSize[0] / 2.0,
            screenSize[0] / 2.0,
            -screenSize[1] / 2.0,
            screenSize[1] / 2.0);
    // create a new viewport for this layer
    viewport = new SimpleViewport();
    // The viewport starts at 0,0 and spans the whole default size. Together with the symmetric
    // ortho bounds above, 800 by 600 gives x from -400 to 400 and y from -300 to 300, so one view
    // unit matches one viewport pixel and the screen centre is the origin.
    viewport.setDimensions(0, 0, screenSize[0], screenSize[1]);
    viewport.setScene(scene);
    // initialize the layer parameter
    layer = new SimpleLayer();
    // getLayer returns this instance, which carries the viewport and scene built above.
    layer.setViewport(viewport);
  }

  /**
   * Accepts one configuration value and reports whether it was taken. Under the OVERLAY group it
   * handles the data file list, visibility, default screen size and position adjustment; under any
   * other group it handles only the three background names. A value that is null or of the wrong
   * type is logged and, like an unknown name, yields false.
   */
  @Override
  protected boolean setConfigValue(
          VName groups, VName name, Serializable valueDefinition) {
    if (groups.equals(OVERLAY)) {
      if (name.equals(OVERLAY_DATA_FILE)) {
        if (valueDefinition != null && valueDefinition instanceof URI[]) {
          // Stored as paths that may be relative; buildOverlays resolves them through the tree
          // metadata. The dirty flag makes buildOverlays read the files.
          overlayDataFileUriArray = convertToPaths((URI[]) valueDefinition);
          isOverlayDataFileDirty = true;
          return true;
        } else {
          LOGGER.error(OVERLAY_DATA_FILE + " valueDefinition is invalid");
        }
      } else if (name.equals(VISIBLE)) {
        if (valueDefinition != null && valueDefinition instanceof Boolean) {
          visible = (Boolean) valueDefinition;
          return true;
        } else {
          LOGGER.error(VISIBLE + " valueDefinition is invalid");
        }
      } else if (name.equals(DEFAULT_SCREEN_SIZE)) {
        // Converted into a new int array that replaces the default. It becomes the size given to
        // every overlay and, through the dimensionResized flag set in buildOverlays, to the
        // viewport and ortho bounds.
        if (valueDefinition != null && valueDefinition instanceof Integer[]) {
          screenSize =
                  PrimitivObjectArrayConverter.convertIntegerArray((Integer[]) valueDefinition);
          return true;
        } else {
          LOGGER.error(DEFAULT_SCREEN_SIZE + " valueDefinition is invalid");
        }
      } else if (name.equals(RELATIVE_POSITION_ADJUSTMENT)) {
        if (valueDefinition != null && valueDefinition instanceof Boolean) {
          relativePositionAdjustment = (Boolean) valueDefinition;
          return true;
        } else {
          LOGGER.error(RELATIVE_POSITION_ADJUSTMENT + " valueDefinition is invalid");
        }
      }
    } else {
      // overlay background
      if (name.equals(BACKGROUND_TYPE)) {
        // Only 'image' and 'color' produce a background in buildBackground; other strings leave
        // none.
        if (valueDefinition != null && valueDefinition instanceof String) {
          backgroundType = (String) valueDefinition;
          isBackgroudDirty = true;
          return true;
        } else {
          LOGGER.error(BACKGROUND_TYPE + " valueDefinition is invalid");
        }
      } else if (name.equals(BACKGROUND_COLOR)) {
        // Changing only the color does not mark the background dirty. The array is used the next
        // time buildBackground creates a ColorBackground.
        if (valueDefinition != null && valueDefinition instanceof Float[]) {
          backgroundColor =
                  PrimitivObjectArrayConverter.convertFloatArray((Float[]) valueDefinition);
          return true;
        } else {
          LOGGER.error(BACKGROUND_COLOR + " valueDefinition is invalid");
        }
      } else if (name.equals(BACKGROUND_FILE)) {
        // Only stored; setting it marks the background dirty so that updateSceneGraph can send a
        // data request once the background is live.
        if (valueDefinition != null && valueDefinition instanceof URI) {
          backgroundFileUri = (URI) valueDefinition;
          isBackgroudDirty = true;
          return true;
        } else {
          LOGGER.error(BACKGROUND_FILE + " valueDefinition is invalid");
        }
      }
    }
    // Reached both for unknown names and for rejected values.
    return false;
  }

  /**
   * Runs the whole overlay build after the configuration values have been set.
   */
  @Override
  protected void allConfigValuesSet() {
    buildOverlays();
  }

  /** Builds the overlays. */
  private void buildOverlays() {
    // extracting overlay data from configuration
    if (isOverlayDataFileDirty) {
      // Resolves the configured paths against the tree metadata. Each file is read as a value
      // bundle collection, handed to the config handler as local values, and parsed into
      // overlayDataMap. A file that fails with AliasHandlerException is logged and skipped, while
      // the others still load. Several files merge, because records are keyed by overlay name.
      Path[] absoulutePathArray = getTree().getTreeMetaData().getAbsolutePathes(overlayDataFileUriArray);

      for (Path path : absoulutePathArray) {
        try {
          ValueBundleCollection valueBundleCollection =
                  factory.configService.getValueBundleCollectionFromPath(path);
          // set local values
          getConfigHandler().setValueBundleCollection(valueBundleCollection);
          loadOverlayData(valueBundleCollection);
        } catch (AliasHandlerException ex) {
          LOGGER.error("AliasHandlerException", ex);
          continue;
        }
      }
    }
    // build Overlays
    overlayMap = new HashMap<String, Overlay>(overlayDataMap.size());
    // overlayMap has just been replaced by a HashMap, so its later iteration order is not the name
    // order of overlayDataMap.
    Overlay overlay;
    for (String overlayName : overlayDataMap.keySet()) {
      String type = overlayDataMap.get(overlayName).getType();
      overlay = null;
      if (type.equals(TEXT_TYPE)) {
        overlay = new Text2DOverlay(this, overlayName);
      } else if (type.equals(IMAGE_TYPE)) {
        overlay = new ImageOverlay(this, overlayName);
      } else {
        LOGGER.error(new StringBuilder("No supported overly type: '").append(type).append("'").toString());
        // Returns at once, so records after this one are not built, and this call sets neither the
        // background nor the resize flag.
        return;
      }
      // Every overlay receives the element's current screen size and position adjustment flag
      // before any text or image settings are applied.
      overlay.setSceenSize(screenSize);
      overlay.setRelativePositionAdjustment(relativePositionAdjustment);
      // build image array
      Path[] imageFiles = overlayDataMap.get(overlayName).getImageFileUriArray();
      BufferedImage[] images = null;
      // Images are loaded only after some image file list was parsed. initImageArray returns null
      // when the images differ in size, and that null is what the overlay receives.
      if (isImageFileDirty && (overlay instanceof ImageOverlay)) {
        images = initImageArray(imageFiles);
        ((ImageOverlay) overlay).setImageArray(images);
      }
      // Copies every text setting from the record onto the overlay's InteractiveText2D, then
      // compares the record's font name, style and flatness with the values the text object
      // currently has.
      if (overlay instanceof Text2DOverlay) {
        ((Text2DOverlay) overlay).setActiveVisualization(
                overlayDataMap.get(overlayName).getActiveVisualization());
        ((Text2DOverlay) overlay).setPassiveColor(overlayDataMap.get(overlayName).getPassiveColor());
        ((Text2DOverlay) overlay).setActiveColor(overlayDataMap.get(overlayName).getActiveColor());
        InteractiveText2D interactiveText2D = ((Text2DOverlay) overlay).getInteractiveText2D();
        interactiveText2D.setText(overlayDataMap.get(overlayName).getText());
        interactiveText2D.setSpacing(overlayDataMap.get(overlayName).getSpacing());
        interactiveText2D.setFontSize(overlayDataMap.get(overlayName).getFontSize());
        interactiveText2D.setFlatness(overlayDataMap.get(overlayName).getFlatness());
        interactiveText2D.setHorizontal(overlayDataMap.get(overlayName).isHorizontal());
        interactiveText2D.setLeftToRight(overlayDataMap.get(overlayName).isLeftToRight());
        interactiveText2D.setTopToBottom(overlayDataMap.get(overlayName).isTopToBottom());
        interactiveText2D.setVerticalJustification(
                overlayDataMap.get(overlayName).getVerticalJustification());
        interactiveText2D.setHorizontalJustification(
                overlayDataMap.get(overlayName).getHorizontalJustification());
        interactiveText2D.setCursorActivable(overlayDataMap.get(overlayName).isCursorActivable());
        interactiveText2D.setCursorActive(overlayDataMap.get(overlayName).isCursorActive());
        interactiveText2D.setCursorFrequenz(overlayDataMap.get(overlayName).getCursorFrequenz());
        interactiveText2D.setMaxLines(overlayDataMap.get(overlayName).getMaxLines());
        // Read before the comparison so that a rebuild happens only when at least one of the three
        // differs. For example, a record naming a different font than the current one triggers
        // buildNewText2D with the record's name, style and flatness together.
        String fontName = interactiveText2D.getFontName();
        String fontStyle = interactiveText2D.getFontStyle();
        double flatness = interactiveText2D.getFlatness();
        if (!overlayDataMap.get(overlayName).getFontName().equals(fontName)
                || !overlayDataMap.get(overlayName).getFontStyle().equals(fontStyle)
                || overlayDataMap.get(overlayName).getFlatness() != flatness) {
          // reset text2d with the configured font because parameter changed
          ((Text2DOverlay) overlay).buildNewText2D(overlayDataMap.get(overlayName).getFontName(),
                  overlayDataMap.get(overlayName).getFontStyle(), overlayDataMap.get(overlayName).getFlatness());
        }
      }
      // With the renderer off, the group is attached now. With it on, only the flag is set;
      // updateSceneGraph then requests a bounds callback, and updateNodeBoundsChanges adds every
      // overlay group to the live root group.
      if (!isRendererEnabled()) {
        rootGroup.addChild(overlay.getOverlayGroup());
      } else {
        isRootGroupBoundsDirty = true;
      }
      // Keyed by the same name as its record, which branchComposing relies on to fetch the
      // position and size again.
      overlayMap.put(overlayName, overlay);
    }
    // A background is built only when a background type was configured.
    if (backgroundType != null) {
      buildBackground();
    }
    // Forces updateSceneGraph to push the current screenSize into the viewport and ortho bounds on
    // its next pass with a live viewport.
    dimensionResized = true;
  }

  /** Build background. */
  private void buildBackground() {
    // Picks the background class from backgroundType. For any other type the field keeps its
    // earlier value, which is null on a first build.
    if (backgroundType.equals(IMAGE_TYPE)) {
      background = new ImageBackground();
    } else if (backgroundType.equals(COLOR_TYPE)) {
      background = new ColorBackground();
      // Later background-color values replace the field with a new array and are not passed to
      // this instance unless buildBackground runs again.
      background.setColor(backgroundColor);
    }
    if (background != null) {
      // Attached directly only while the renderer is off. Otherwise attachment is left to
      // updateSceneGraph and updateNodeDataChanges, steered by isBackgroudDirty.
      if (!isRendererEnabled()) {
        rootGroup.addChild(background);
        scene.setActiveBackground(background);
        // attached here, so no data callback attaches it again
        isBackgroudDirty = false;
      }
    }
  }

  /**
   * Load overlay data.
   *
   * @param valueBundleCollection the value bundle collection
   */
  private void loadOverlayData(ValueBundleCollection valueBundleCollection) {
    // Walks every definition in the OVERLAY_COMPONENTS bundle of one data file and stores its
    // value in the OverlayData record named by the definition's first group. If either bundle is
    // missing, the method logs and loads nothing from this file.
    ValueDefinitionBundle valueDefinitionBundle =
            valueBundleCollection.getValueDefinitionBundle(OVERLAY_COMPONENTS);
    ValueBundle valueBundle = valueBundleCollection.getValueBundle(OVERLAY_COMPONENTS);
    if (valueDefinitionBundle == null || valueBundle == null) {
      LOGGER.error("value definition or value bundle is null");
      return;
    }
    // Branches are tested in order and the first matching last segment wins; a name that matches
    // none is ignored without a log. A value of the wrong type is logged and skipped, but a name
    // with no group ends the whole method, so the later definitions of this file are not loaded.
    for (ValueDefinition valueDefinition : valueDefinitionBundle.getValueDefinitions()) {

      VName name = valueDefinition.getName();

      Serializable value = valueBundle.getValue(valueDefinition);
      String valueAsString = ConfigHandler.getValueAsString(valueDefinition, value);
      LOGGER.debug(
              "load valueDefinition with name:'"
                      + valueDefinitionBundle.getName()
                      + ":"
                      + name
                      + "' and value: '"
                      + valueAsString
                      + "' at element:"
                      + getName());

      // Example: a definition grouped under 'logo' that ends in image-file and holds a URI[] of
      // two files gives record 'logo' two paths and marks images for loading.
      if (name.hasLast(IMAGE_FILE)) {
        if (value != null && value instanceof URI[]) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setImageFileUriArray(convertToPaths((URI[]) value));
          isImageFileDirty = true;
        } else {
          LOGGER.error(IMAGE_FILE + " valueDefinition is invalid");
        }
      } else if (name.hasLast(TYPE)) {
        if (value != null && value instanceof String) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setType((String) value);
        } else {
          LOGGER.error(TYPE + " valueDefinition is invalid");
        }
      } else if (name.hasLast(PASSIVE_COLOR, 1)) {
        if (value != null && value instanceof Float[]) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setPassiveColor(PrimitivObjectArrayConverter.convertFloatArray((Float[]) value));
        } else {
          LOGGER.error(PASSIVE_COLOR + " valueDefinition is invalid");
        }
      } else if (name.hasLast(ACTIVE_COLOR, 1)) {
        if (value != null && value instanceof Float[]) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setActiveColor(PrimitivObjectArrayConverter.convertFloatArray((Float[]) value));
        } else {
          LOGGER.error(ACTIVE_COLOR + " valueDefinition is invalid");
        }
      } else if (name.hasLast(POSITION)) {
        // Position and size are only stored here; branchComposing applies them to the overlays.
        if (value != null && value instanceof Integer[]) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setPosition(
                  PrimitivObjectArrayConverter.convertIntegerArray((Integer[]) value));
        } else {
          LOGGER.error(POSITION + " valueDefinition is invalid");
        }
      } else if (name.hasLast(SIZE)) {
        if (value != null && value instanceof Integer[]) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setSize(PrimitivObjectArrayConverter.convertIntegerArray((Integer[]) value));
        } else {
          LOGGER.error(SIZE + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.MAX_LINES)) {
        // The text settings from here on are copied onto InteractiveText2D by buildOverlays, and
        // only for text overlays.
        if (value != null && value instanceof Integer) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setMaxLines((Integer) value);
        } else {
          LOGGER.error(Text2DElement.MAX_LINES + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.TEXT)) {
        // The lines become the initial text of a text overlay.
        if (value != null && value instanceof String[]) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setText((String[]) value);
        } else {
          LOGGER.error(Text2DElement.TEXT + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.FLATNESS)) {
        // Flatness, font name and font style together decide in buildOverlays whether the text
        // object is rebuilt.
        if (value != null && value instanceof Double) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setFlatness((Double) value);
        } else {
          LOGGER.error(Text2DElement.FLATNESS + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.FONT_NAME)) {
        if (value != null && value instanceof String) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setFontName((String) value);
        } else {
          LOGGER.error(Text2DElement.FONT_NAME + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.FONT_STYLE)) {
        if (value != null && value instanceof String) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setFontStyle((String) value);
        } else {
          LOGGER.error(Text2DElement.FONT_STYLE + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.FONT_SIZE)) {
        if (value != null && value instanceof Float) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setFontSize((Float) value);
        } else {
          LOGGER.error(Text2DElement.FONT_SIZE + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.H_JUSTIFICATION)) {
        if (value != null && value instanceof String) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setHorizontalJustification((String) value);
        } else {
          LOGGER.error(Text2DElement.H_JUSTIFICATION + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.V_JUSTIFICATION)) {
        if (value != null && value instanceof String) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setVerticalJustification((String) value);
        } else {
          LOGGER.error(Text2DElement.V_JUSTIFICATION + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.HORIZONTAL)) {
        if (value != null && value instanceof Boolean) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setHorizontal((Boolean) value);
        } else {
          LOGGER.error(Text2DElement.HORIZONTAL + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.LEFT_TO_RIGHT)) {
        if (value != null && value instanceof Boolean) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setLeftToRight((Boolean) value);
        } else {
          LOGGER.error(Text2DElement.LEFT_TO_RIGHT + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.TOP_TO_BOTTOM)) {
        if (value != null && value instanceof Boolean) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setTopToBottom((Boolean) value);
        } else {
          LOGGER.error(Text2DElement.TOP_TO_BOTTOM + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.CURSOR_ACTIVABLE)) {
        if (value != null && value instanceof Boolean) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setCursorActivable((Boolean) value);
        } else {
          LOGGER.error(Text2DElement.CURSOR_ACTIVABLE + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.CURSOR_ACTIVE)) {
        if (value != null && value instanceof Boolean) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setCursorActive((Boolean) value);
        } else {
          LOGGER.error(Text2DElement.CURSOR_ACTIVE + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.CURSOR_FREQUENZ)) {
        if (value != null && value instanceof Float) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setCursorFrequenz((Float) value);
        } else {
          LOGGER.error(Text2DElement.CURSOR_FREQUENZ + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.SPACING)) {
        if (value != null && value instanceof Float) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setSpacing((Float) value);
        } else {
          LOGGER.error(Text2DElement.SPACING + " valueDefinition is invalid");
        }
      } else if (name.hasLast(Text2DElement.ACTIVE_VISUALIZATION)) {
        // Passed to the Text2DOverlay as its active visualization in buildOverlays.
        if (value != null && value instanceof String[]) {
          OverlayData overlayData = getOverlayData(name);
          if (overlayData == null) {
            LOGGER.error(new StringBuilder("no overlay data for '").append(name).append("' found").toString());
            return;
          }
          overlayData.setActiveVisualization((String[]) value);
        } else {
          LOGGER.error(Text2DElement.ACTIVE_VISUALIZATION + " valueDefinition is invalid");
        }
      }
    }
  }

  /**
   * Gets the overlay data.
   *
   * @param name the name
   * @return the overlay data
   */
  private OverlayData getOverlayData(VName name) {
    // The first group of the value name is the overlay name. The record is created on first use,
    // so every setting for one name, across all data files, lands in one record and later values
    // overwrite earlier ones. Returns null only for a name without groups.
    String[] groups = name.getGroups();
    if (groups.length < 1) {
      LOGGER.error("valueDefinition name has no group to give the overlay a name");
      return null;
    }
    OverlayData overlayData = null;
    if (overlayDataMap.containsKey(groups[0])) {
      overlayData = overlayDataMap.get(groups[0]);
    } else {
      overlayData = new OverlayData();
      overlayDataMap.put(groups[0], overlayData);
    }
    return overlayData;
  }

  /** Connects this element with the canvas element. */
  private void connectInternCanvasConnection() {
    // Looks up the canvas through the base class. Without a canvas the element stays unsubscribed
    // and canvasMessageConnection stays null, which makes the later disconnect a no-op.
    CanvasElement canvasElement = super.getCanvasElement();
    if (canvasElement == null) {
      LOGGER.error("canvas element is null");
      return;
    }
    // Stored here, but the mouse and key handlers fetch the navigation again on every event.
    navigation = canvasElement.getNavigation();
    LOGGER.debug(
            new StringBuilder("canvas element found '")
                    .append(canvasElement.getName())
                    .append("'")
                    .toString());

    URI appDestinatioUri = null;
    try {
      // Built from this element's path, so the destination is this element. A path that does not
      // form valid URI syntax is logged and leaves the element unsubscribed.
      appDestinatioUri = new URI(new StringBuilder("element:/").append(getTreeElement().getElementPath().toString()).toString());
      canvasMessageConnection = new MessageConnection(appDestinatioUri);
      // Only these three canvas messages are activated on the connection, and each one is also
      // registered with the event bus for this destination. disconnectInternCanvasConnection
      // removes the same three.
      canvasMessageConnection.addActivatedMessage(CanvasElement.DIMENSION_EVENT);
      canvasMessageConnection.addActivatedMessage(CanvasElement.MOUSE_EVENT);
      canvasMessageConnection.addActivatedMessage(CanvasElement.KEY_EVENT);
      // Added to the canvas's tree element; the disconnect removes this same object from there.
      canvasElement.getTreeElement().addMessageConnection(canvasMessageConnection);
      factory.messageEventbusService.addMessageDestination(
              CanvasElement.DIMENSION_EVENT, appDestinatioUri);
      factory.messageEventbusService.addMessageDestination(CanvasElement.MOUSE_EVENT, appDestinatioUri);
      factory.messageEventbusService.addMessageDestination(CanvasElement.KEY_EVENT, appDestinatioUri);
    } catch (URISyntaxException ex) {
      LOGGER.error("URISyntaxException", ex);
    }
  }

  /** Disconnect intern canvasElement connection. */
  private void disconnectInternCanvasConnection() {
    // Undoes connectInternCanvasConnection. The three event bus destinations are removed using the
    // URI stored in the connection, then the connection is removed from the canvas if the canvas
    // can still be found. Nulling the field makes a repeated call return at once.
    if (canvasMessageConnection == null) {
      return;
    }
    URI destinationCanvasURI = canvasMessageConnection.getDestination();
    factory.messageEventbusService.removeMessageDestination(
            CanvasElement.DIMENSION_EVENT, destinationCanvasURI);
    factory.messageEventbusService.removeMessageDestination(
            CanvasElement.MOUSE_EVENT, destinationCanvasURI);
    factory.messageEventbusService.removeMessageDestination(
            CanvasElement.KEY_EVENT, destinationCanvasURI);
    CanvasElement canvasElement = getCanvasElement();
    if (canvasElement != null)
      canvasElement.getTreeElement().removeMessageConnection(canvasMessageConnection);
    canvasMessageConnection = null;
  }

  /**
   * Load images.
   *
   * @param imagePathArray the image paths
   * @return the images, or null if they differ in size
   */
  private BufferedImage[] initImageArray(Path[] imagePathArray) {
    // Resolves the paths against the tree metadata and loads all images in one call through the
    // shared BufferedImageManager instance.
    Path[] absolutePaths = getTree().getTreeMetaData().getAbsolutePathes(imagePathArray);
    BufferedImage[] images =
            BufferedImageManager.getInstance()
                    .getBufferedImages(
                            BufferedImageManager.buildImageDescriptionArray(
                                    absolutePaths, null, null));
    // Each image is compared with the one before it, so all images must share one size. Example:
    // sizes 64x64, 64x64 and 32x32 fail at index 2, and the method logs and returns null.
    int width = 0;
    int height = 0;
    int lastWidth = 0;
    int lastHeight = 0;
    for (int c = 0; c < images.length; c++) {
      width = images[c].getWidth();
      height = images[c].getHeight();
      if (c > 0 && (lastWidth != width || lastHeight != height)) {
        LOGGER.error(
                new StringBuilder("image ")
                        .append(c)
                        .append(" has a wrong sceenSize, width: ")
                        .append(width)
                        .append(", height: ")
                        .append(height)
                        .toString());
        return null;
      }
      lastWidth = width;
      lastHeight = height;
    }

    return images;
  }

  /**
   * Sends a text event.
   *
   * @param isTextActive the active text
   * @param textName the text name
   * @param text the text lines
   */
  public void textActivating(boolean isTextActive, String textName, String[] text) {
    // Builds a TEXT_EVENT message from the element's message definitions, filled with the text
    // lines, text name and active flag, and sends it through messageHandler. The map capacity of 3
    // fits the three entries put below.
    Map<VName, Serializable> valueDefinitionMap = new HashMap<>(3);
    ValueDefinitionBundle valueDefinitionBundle =
            valueHandler
                    .getMessageDefinitionMap()
                    .getValueDefinitionBundle(Text2DElement.TEXT_EVENT);
    valueDefinitionMap.put(Text2DElement.TEXT, text);
    valueDefinitionMap.put(Text2DElement.TEXT_NAME, textName);
    valueDefinitionMap.put(Text2DElement.ACTIVE_TEXT, isTextActive);
    messageHandler.sendMessage(new ValueBundle(valueDefinitionBundle, valueDefinitionMap));
  }

  /**
   * Dispatches by message name to the canvas dimension, mouse and key events and to the text and
   * text font commands. Every path ends in the base class's callMessage, except a text command
   * without text, which returns NO_REQUIRED_PARAM before the base class sees it.
   */
  @Override
  public MessageStatusEnum callMessage(Message message) {
    long identifier = message.getId();
    ValueBundle valueBundle = message.getValueBundle();
    ValueDefinitionBundle valueDefinitionBundle = valueBundle.getValueDefinitionBundle();
    LOGGER.debug(
            new StringBuilder("call message '")
                    .append(valueDefinitionBundle.getName())
                    .append("' at element '")
                    .append(getName())
                    .append("'")
                    .toString());
    VName messageName = valueDefinitionBundle.getName();
    ValueDefinition valueDefinition;
    if (messageName.equals(CanvasElement.DIMENSION_EVENT)) {
      valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.DIMENSION);
      Serializable[] screenSizeObjectArry = (Serializable[]) valueBundle.getValue(valueDefinition);
      Integer[] screenSize = (Integer[]) screenSizeObjectArry;

      LOGGER.debug(new StringBuilder("set sceenSize:").append(Arrays.toString(screenSize)).toString());
      // Only entries 2 and 3 are used, as width and height; for [0, 0, 1024, 768] the size becomes
      // 1024 by 768. They are written into the existing array in place and handed to every
      // overlay, and dimensionResized makes updateSceneGraph resize the viewport and ortho bounds.
      this.screenSize[0] = screenSize[2];
      this.screenSize[1] = screenSize[3];
      for (Overlay overlay : overlayMap.values()) {
        overlay.setSceenSize(this.screenSize);
      }
      dimensionResized = true;
    } else if (messageName.equals(CanvasElement.MOUSE_EVENT)) {
      processMouseEvent(identifier, valueDefinitionBundle, valueBundle);
    } else if (messageName.equals(CanvasElement.KEY_EVENT)) {
      processKeyEvent(identifier, valueDefinitionBundle, valueBundle);
    } else if (messageName.equals(Text2DElement.TEXT_COMMAND)) {
      // The target overlay is the named one, or the only overlay when no name is sent and exactly
      // one exists. An unknown name, several overlays with no name sent, or an image overlay
      // leaves the message without effect here.
      String textName = null;
      valueDefinition = valueDefinitionBundle.getValueDefinition(Text2DElement.TEXT_NAME);
      if (valueDefinition != null) {
        textName = (String) valueBundle.getValue(valueDefinition);
      }
      LOGGER.debug(new StringBuilder("text name:").append(textName).toString());
      String[] text = null;
      valueDefinition = valueDefinitionBundle.getValueDefinition(Text2DElement.TEXT);
      if (valueDefinition != null) {
        text = (String[]) valueBundle.getValue(valueDefinition);
      }
      // Text is required for this command, unlike the font command, where every field is optional.
      if (text == null) {
        return MessageStatusEnum.NO_REQUIRED_PARAM;
      }
      LOGGER.debug(new StringBuilder("text:").append(Arrays.toString(text)).toString());
      Overlay overlay = null;
      if (textName != null) {
        overlay = overlayMap.get(textName);
      } else if (overlayMap.size() == 1) {
        overlay = overlayMap.values().iterator().next();
      }
      if (overlay != null && overlay instanceof Text2DOverlay) {
        ((Text2DOverlay) overlay).getInteractiveText2D().setText(text);
      }
    } else if (messageName.equals(Text2DElement.TEXT_FONT_COMMAND)) {
      // Every field is optional. A missing text, a zero font size, a zero max line count, a zero
      // flatness, or a null font name or style each keep the text object's current value.
      String textName = null;
      valueDefinition = valueDefinitionBundle.getValueDefinition(Text2DElement.TEXT_NAME);
      if (valueDefinition != null) {
        textName = (String) valueBundle.getValue(valueDefinition);
      }
      LOGGER.debug(new StringBuilder("text name:").append(textName).toString());
      String[] text = null;
      valueDefinition = valueDefinitionBundle.getValueDefinition(Text2DElement.TEXT);
      if (valueDefinition != null) {
        text = (String[]) valueBundle.getValue(valueDefinition);
      }
      LOGGER.debug(new StringBuilder("text:").append(Arrays.toString(text)).toString());

      String fontName = null;
      valueDefinition = valueDefinitionBundle.getValueDefinition(Text2DElement.FONT_NAME);
      if (valueDefinition != null) {
        fontName = (String) valueBundle.getValue(valueDefinition);
      }
      LOGGER.debug(new StringBuilder("font name:").append(fontName).toString());
      String fontStyle = null;
      valueDefinition = valueDefinitionBundle.getValueDefinition(Text2DElement.FONT_STYLE);
      if (valueDefinition != null) {
        fontStyle = (String) valueBundle.getValue(valueDefinition);
      }
      LOGGER.debug(new StringBuilder("font style:").append(fontStyle).toString());
      float fontSize = 0;
      valueDefinition = valueDefinitionBundle.getValueDefinition(Text2DElement.FONT_SIZE);
      // Read twice, once to test for null and once to unbox, so a missing value leaves the zero
      // default in place.
      if (valueDefinition != null && valueBundle.getValue(valueDefinition) != null) {
        fontSize = (Float) valueBundle.getValue(valueDefinition);
      }
      LOGGER.debug(new StringBuilder("font size:").append(fontSize).toString());
      double flatness = 0;
      valueDefinition = valueDefinitionBundle.getValueDefinition(Text2DElement.FLATNESS);
      if (valueDefinition != null && valueBundle.getValue(valueDefinition) != null) {
        flatness = (Double) valueBundle.getValue(valueDefinition);
      }
      LOGGER.debug(new StringBuilder("flatness:").append(flatness).toString());
      int maxLines = 0;
      valueDefinition = valueDefinitionBundle.getValueDefinition(Text2DElement.MAX_LINES);
      if (valueDefinition != null && valueBundle.getValue(valueDefinition) != null) {
        maxLines = (Integer) valueBundle.getValue(valueDefinition);
      }
      LOGGER.debug(new StringBuilder("maxLines:").append(maxLines).toString());
      Overlay overlay = null;
      if (textName != null) {
        overlay = overlayMap.get(textName);
      } else if (overlayMap.size() == 1) {
        overlay = overlayMap.values().iterator().next();
      }
      // The text object is always rebuilt once a text overlay is found, even if only the text or
      // size changed. Example: a message with only fontSize 24 gives setFontSize(24) and then a
      // rebuild with the current font name, style and flatness.
      if (overlay != null && overlay instanceof Text2DOverlay) {
        InteractiveText2D interactiveText2D = ((Text2DOverlay) overlay).getInteractiveText2D();
        if (text != null) {
          interactiveText2D.setText(text);
        }
        if (maxLines != 0) {
          interactiveText2D.setMaxLines(maxLines);
        }
        if (fontSize != 0) {
          interactiveText2D.setFontSize(fontSize);
        }
        if (flatness == 0) {
          flatness = interactiveText2D.getFlatness();
        }
        if (fontName == null) {
          fontName = interactiveText2D.getFontName();
        }
        if (fontStyle == null) {
          fontStyle = interactiveText2D.getFontStyle();
        }
        ((Text2DOverlay) overlay).buildNewText2D(fontName, fontStyle, flatness);
      }
    }
    // Handled messages are still passed on, so the base class also sees them.
    return super.callMessage(message);
  }

  /**
   * Process mouse event.
   *
   * @param identifier the identifier
   * @param valueDefinitionBundle the value definition bundle
   * @param valueBundle the value bundle
   */
  private void processMouseEvent(
          long identifier, ValueDefinitionBundle valueDefinitionBundle, ValueBundle valueBundle) {
    // Reads type, button, position, state mask and source type from the mouse message. Only events
    // whose source equals the NewtCanvas source name are handled.
    ValueDefinition valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.TYPE);
    String type = (String) valueBundle.getValue(valueDefinition);
    valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.BUTTON);
    Short button = (Short) valueBundle.getValue(valueDefinition);
    valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.POSITION);
    Integer[] position = (Integer[]) valueBundle.getValue(valueDefinition);
    valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.STATEMASK);
    Integer state = (Integer) valueBundle.getValue(valueDefinition);
    valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.SOURCE_TYPE);
    String sourceType = (String) valueBundle.getValue(valueDefinition);

    LOGGER.debug(
            new StringBuilder("process mouse event: identifier:")
                    .append(identifier)
                    .append(", type:")
                    .append(type)
                    .append(", button:")
                    .append(button)
                    .append(", state:")
                    .append(state)
                    .append(", position:")
                    .append(Arrays.toString(position))
                    .toString());
    if (sourceType != null) {
      // The canvas builds its navigation when it is activated, so it is taken at each event.
      navigation = getCanvasElement().getNavigation();
      // The navigation's mouse handler receives drag, release and exit events.
      MouseHandler inputHandler = (MouseHandler) navigation.getInputHandler(AInputHandler.Type.mouse);
      if (sourceType.equals(NewtCanvas.SOURCE.getNameAsString())) {
        // A press goes to the overlays instead of the navigation, so a click toggles text cursors
        // and steps images; this method passes no press event on to the navigation.
        if (type.equals(NewtCanvas.MOUSE_PRESSED.getNameAsString())) {
          mouseDown(button.shortValue(), position, state);
        } else if (type.equals(NewtCanvas.MOUSE_DRAGGED.getNameAsString())) {
          inputHandler.mouseMoved(button.shortValue(), position, state);
        } else if (type.equals(NewtCanvas.MOUSE_RELEASED.getNameAsString())) {
          inputHandler.mouseReleased(button.shortValue(), position, state);
        } else if (type.equals(NewtCanvas.MOUSE_EXITED.getNameAsString())) {
          inputHandler.mouseExited(button.shortValue(), position, state);
        }
      }
    } else {
      LOGGER.error("source type is null");
    }
  }

  /**
   * Process key event.
   *
   * @param identifier the identifier
   * @param valueDefinitionBundle the value definition bundle
   * @param valueBundle the value bundle
   */
  private void processKeyEvent(
          long identifier, ValueDefinitionBundle valueDefinitionBundle, ValueBundle valueBundle) {
    // Follows the same pattern as processMouseEvent. A press is typed into text overlays, a
    // release goes to the navigation's key handler, and other types or sources are ignored.
    ValueDefinition valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.TYPE);
    String type = (String) valueBundle.getValue(valueDefinition);
    valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.CHAR);
    Integer character = (Integer) valueBundle.getValue(valueDefinition);
    valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.KEYCODE);
    Integer keyCode = (Integer) valueBundle.getValue(valueDefinition);
    valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.STATEMASK);
    Integer state = (Integer) valueBundle.getValue(valueDefinition);
    valueDefinition = valueDefinitionBundle.getValueDefinition(CanvasElement.SOURCE_TYPE);
    String sourceType = (String) valueBundle.getValue(valueDefinition);
    LOGGER.debug(
            new StringBuilder("process key event: identifier:")
                    .append(identifier)
                    .append(", type:")
                    .append(type)
                    .append(", char:")
                    .append(character)
                    .append(", keyCode:")
                    .append(keyCode)
                    .append(", state:")
                    .append(state)
                    .toString());
    if (sourceType != null) {
      navigation = getCanvasElement().getNavigation();
      KeyHandler inputHandler = (KeyHandler) navigation.getInputHandler(AInputHandler.Type.key);
      if (sourceType.equals(NewtCanvas.SOURCE.getNameAsString())) {
        if (type.equals(NewtCanvas.KEY_PRESSED.getNameAsString())) {
          // Key presses are not passed to the navigation from here.
          keyPressed(character, keyCode, state);
        } else if (type.equals(NewtCanvas.KEY_RELEASED.getNameAsString())) {
          inputHandler.keyReleased(character, keyCode, state);
        }
      }
    } else {
      LOGGER.error("source type is null");
    }
  }
  /**
   * Mouse down.
   *
   * @param button the button
   * @param position the position
   * @param state the state
   */
  private void mouseDown(short button, Integer[] position, Integer state) {
    // Every visible overlay that contains the point reacts, not only the topmost one, because
    // onlyFirst is false.
    List<Overlay> overlayList = getOverlaysAtPoint(position, false);
    for (Overlay overlay : overlayList) {
      if (overlay instanceof Text2DOverlay) {
        InteractiveText2D text = ((Text2DOverlay) overlay).getInteractiveText2D();
        // Each click flips the cursor of an activable text; an active cursor is what keyPressed
        // types into.
        if (text.isCursorActivable()) {
          boolean isCursorActive = text.isCursorActive();
          text.setCursorActive((!isCursorActive));
        }
      } else if (overlay instanceof ImageOverlay) {
        // Advances the active image index by one on each click.
        int activeImageIndex = ((ImageOverlay) overlay).getActiveImageIndex();
        ((ImageOverlay) overlay).setActiveImageIndex(activeImageIndex + 1);
      }
    }
  }

  /**
   * Key pressed.
   *
   * @param character the character
   * @param keyCode the key code
   * @param state the state
   */
  private void keyPressed(Integer character, Integer keyCode, Integer state) {
    // Types into every text overlay whose cursor is both activable and active, so two active
    // overlays receive the same key.
    for (Overlay overlay : overlayMap.values()) {
      if (overlay instanceof Text2DOverlay) {
        InteractiveText2D text = ((Text2DOverlay) overlay).getInteractiveText2D();
        if (text.isCursorActivable() && text.isCursorActive()) {
          // The character value is narrowed to a char. Backspace removes one character, and
          // newline or carriage return starts a new line. Letters, digits and the listed
          // punctuation are appended, and anything else is dropped; for example 'a' is added while
          // '#' is ignored.
          char keyChar = (char) character.intValue();
          LOGGER.debug(new StringBuilder("key typed '").append(keyChar).append("'").toString());
          if (keyChar == '\b') {
            text.backspace(1);
          } else if (keyChar == '\n' || keyChar == '\r') {
            text.newLine();
          } else if (Character.isLetterOrDigit(keyChar)
                  || keyChar == '-'
                  || keyChar == '.'
                  || keyChar == ' '
                  || keyChar == '!'
                  || keyChar == '?'
                  || keyChar == '&') {
            text.addText(Character.toString(keyChar));
          }
        }
      }
    }
  }

  /**
   * Applies the stored position and size to each overlay before letting it compose, then
   * subscribes to canvas messages, then composes the base class. Position and size are read from
   * overlayDataMap under the overlay's name, the key shared by both maps.
   */
  @Override
  public void branchComposing() throws BranchCompositionException {
    LOGGER.debug(new StringBuilder("branch composing element: ").append(getTreeElement().getElementPath()).toString());
    for (Overlay overlay : overlayMap.values()) {
      int[] relativePositionArray = overlayDataMap.get(overlay.getName()).getPosition();
      overlay.setPosition(relativePositionArray);
      int[] sizeArray = overlayDataMap.get(overlay.getName()).getSize();
      overlay.setSize(sizeArray);
      overlay.branchComposing();
    }

    connectInternCanvasConnection();
    super.branchComposing();
  }

  /**
   * Reverses branchComposing: the overlays decompose first, then the base class, and finally the
   * canvas subscription is removed.
   */
  @Override
  public void branchDecomposing() throws BranchCompositionException {
    LOGGER.debug("branch decomposing");
    for (Overlay overlay : overlayMap.values()) {
      overlay.branchDecomposing();
    }
    super.branchDecomposing();
    disconnectInternCanvasConnection();
  }

  /**
   * Only logs; no overlay state changes on activation.
   */
  @Override
  protected boolean activating() {
    LOGGER.debug(new StringBuilder("activating():").append(getName()).toString());
    return true;
  }

  /**
   * Only logs; the result false goes back to the base class.
   */
  @Override
  protected boolean deactivating() {
    LOGGER.debug(new StringBuilder("deactivating():").append(getName()).toString());
    return false;
  }

  /**
   * Registers this element under its path, lets the base class add its observers, then adds each
   * overlay under the path plus '/overlay_' plus its name. Example: for path P and overlay
   * 'score', the keys are P/overlay_score and, for a text overlay, P/overlay_score/text2d. Image
   * overlays add their own sub map, and an equal key overwrites the earlier entry.
   */
  @Override
  protected void getApplicationUpdateObserverMap(
          Map<String, ApplicationUpdateObserver> applicationUpdateObserverMap) {
    applicationUpdateObserverMap.put(treeElement.getElementPath().toString(), this);
    super.getApplicationUpdateObserverMap(applicationUpdateObserverMap);
    for (Overlay overlay : overlayMap.values()) {
      applicationUpdateObserverMap.put(
              treeElement.getElementPath() + "/overlay_" + overlay.getName(), overlay);
      if (overlay instanceof ImageOverlay) {
        applicationUpdateObserverMap.putAll(((ImageOverlay) overlay).getSubOverlayMap());
      } else if (overlay instanceof Text2DOverlay) {
        applicationUpdateObserverMap.put(
                treeElement.getElementPath() + "/overlay_" + overlay.getName() + "/text2d",
                ((Text2DOverlay) (overlay)).getInteractiveText2D());
      }
    }
  }

  /**
   * Gets the overlays at point.
   *
   * @param position the position
   * @param onlyFirst whether to return only the first match
   * @return the overlays at point
   */
  private List<Overlay> getOverlaysAtPoint(Integer[] position, boolean onlyFirst) {
    // Hidden overlays are never hit. With onlyFirst true the list holds at most one overlay, the
    // first hit in overlayMap's iteration order, which is HashMap order rather than name order.
    List<Overlay> overlayList = new ArrayList<>(overlayMap.size());
    for (Overlay overlay : overlayMap.values()) {
      if (overlay.isVisible()) {
        if (overlay.contains(position)) {
          overlayList.add(overlay);
          if (onlyFirst) {
            return overlayList;
          }
        }
      }
    }
    return overlayList;
  }

  /**
   * Gets the layer.
   *
   * @return the layer
   */
  public SimpleLayer getLayer() {
    // The same layer instance created in initOverlayElement; updateSceneGraph resizes its viewport
    // in place.
    return layer;
  }

  /**
   * Nothing to release at shutdown.
   */
  @Override
  public void appShutdown() {}

  /**
   * Aviatrix3D observer hook where deferred scene changes are applied. The root group and
   * background receive only boundsChanged or dataChanged requests, and the actual addChild calls
   * happen in the matching callbacks. Each dirty flag is cleared only after its request, so a node
   * that is not yet live keeps its flag for a later pass.
   */
  @Override
  public void updateSceneGraph() {
    try {
      if (rootGroup.isLive())
      {
        if (isRootGroupBoundsDirty) {
          LOGGER.debug(new StringBuilder("call overlay element")
                          .append(treeElement.getElementPath())
                          .append("' root group bounds changed method").toString());
          // The callback arrives at updateNodeBoundsChanges with rootGroup as the source, and that
          // method attaches the overlay groups.
          rootGroup.boundsChanged(this);
          isRootGroupBoundsDirty = false;
        }
      } else {
        LOGGER.debug(new StringBuilder("no updateSceneGraph of overlay root group ':")
                        .append(treeElement.getElementPath())
                        .append("', bacause it is not live")
                        .toString());
      }

      if (background != null) {
        if (background.isLive())
        {
          if (isBackgroudDirty) {
            LOGGER.debug(new StringBuilder("call overlay element")
                            .append(treeElement.getElementPath())
                            .append("' root group bounds changed method").toString());
            // Leads to updateNodeDataChanges, which attaches the background and makes it the
            // active one.
            background.dataChanged(this);
            isBackgroudDirty = false;
          }
        } else {
          LOGGER.debug(new StringBuilder("no updateSceneGraph of overlay backgroud group ':")
                          .append(treeElement.getElementPath())
                          .append("', bacause it is not live")
                          .toString());
        }
      }

      if (viewport.isLive()) {
        if (dimensionResized) {
          LOGGER.debug(new StringBuilder("call viewport of element:'")
                          .append(treeElement.getElementPath())
                          .append("' graphicsDeviceResized method, dimension:")
                          .append(Arrays.toString(screenSize))
                          .toString());
          // Applies the same symmetric ortho bounds as initOverlayElement to the current size; for
          // 1024 by 768 that is -512 to 512 and -384 to 384.
          viewport.setDimensions(0, 0, screenSize[0], screenSize[1]);
          viewEnvironment.setOrthoParams(
                  -screenSize[0] / 2.0,
                  screenSize[0] / 2.0,
                  -screenSize[1] / 2.0,
                  screenSize[1] / 2.0);
          dimensionResized = false;
        }
      } else {
        LOGGER.debug(new StringBuilder("no updateSceneGraph of overlay viewport ':")
                        .append(treeElement.getElementPath())
                        .append("', bacause it is not live")
                        .toString());
      }
    } catch (InvalidListenerSetTimingException ex) {
      // Both handlers only log, so a failure in one pass does not reach the caller, and flags not
      // yet cleared stay set for the next pass.
      LOGGER.error("InvalidListenerSetTimingException:", ex);
    } catch (Exception ex) {
      LOGGER.error("Exception: ", ex);
    }
  }

  @Override
  public void updateNodeBoundsChanges(Object source) {
    LOGGER.debug("updateNodeBoundsChanges: overlay '{}' at element '{}'", source.getClass().getSimpleName(), treeElement.getElementPath());
    // Acts only on requests from rootGroup. Each call adds every overlay group in overlayMap to
    // rootGroup.
    if (source == rootGroup) {
      for (Overlay overlay : overlayMap.values()) {
        rootGroup.addChild(overlay.getOverlayGroup());
      }
    }
  }

  @Override
  public void updateNodeDataChanges(Object source) {
    LOGGER.debug("updateNodeDataChanges: overlay '{}' at element '{}'", source.getClass().getSimpleName(), treeElement.getElementPath());
    // For a Background source, attaches the background field to rootGroup and makes it the scene's
    // active background.
    if (source instanceof Background) {
      rootGroup.addChild(background);
      scene.setActiveBackground(background);
    }
  }
}
