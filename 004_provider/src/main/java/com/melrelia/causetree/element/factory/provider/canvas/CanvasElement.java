/*
 * Connects a native window canvas to the element tree, turns its mouse and key input into events
 * and keeps the canvas size and full-screen state in step with the rest of the branch.
 * Configuration values arrive first through setConfigValue, and branchComposing then builds a
 * NewtCanvas, sizes it, can link to the first branch3d element and announces the resulting
 * dimension. Activation builds a Navigation from a mouse handler and a key handler that share one
 * FPS strategy and the cameraPosition field. While navigation exists and is active, input events
 * go to it; otherwise they leave as messages. Incoming messages can resize the canvas, change the
 * mouse status or move the shared camera matrix.
 */
package com.melrelia.causetree.element.factory.provider.canvas;

import com.jogamp.newt.opengl.GLWindow;
import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.MessageConnection;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.branch3d.Branch3DElement;
import com.melrelia.causetree.element.factory.provider.canvas.navigation.AInputHandler;
import com.melrelia.causetree.element.factory.provider.canvas.navigation.CameraPosition;
import com.melrelia.causetree.element.factory.provider.canvas.navigation.FPSInputStrategie;
import com.melrelia.causetree.element.factory.provider.canvas.navigation.KeyHandler;
import com.melrelia.causetree.element.factory.provider.canvas.navigation.MouseHandler;
import com.melrelia.causetree.element.factory.provider.canvas.navigation.MouseStatus;
import com.melrelia.causetree.element.factory.provider.canvas.navigation.Navigation;
import com.melrelia.causetree.element.factory.provider.matrix.MatrixElement;
import com.melrelia.causetree.element.factory.provider.picker.PickerElement;
import com.melrelia.causetree.element.factory.provider.render.RenderElement;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.Pair;
import com.melrelia.common.utils.PrimitivObjectArrayConverter;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.j3d.aviatrix3d.pipeline.graphics.GraphicsOutputDevice;
import org.j3d.maths.vector.Matrix4d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanvasElement extends AElement {

   private static final Logger LOGGER = LoggerFactory.getLogger(CanvasElement.class);

   public static final String STANDARD_TITLE = "Causetree 3D View";

   /**
    * Bundle name for the canvas configuration (dimension, full screen, title), and also the bundle
    * that setDimension and setFullScreen write their current values back to.
    */
   public static final VName CANVAS = buildValueName("canvas");

   /**
    * Incoming message bundle, handled in callMessage, that carries a requested DIMENSION and
    * FULL_SCREEN.
    */
   public static final VName CANVAS_COMMAND = buildValueName("canvas-command");

   public static final VName MOUSE_EVENT = buildValueName("mouse-event");

   public static final VName KEY_EVENT = buildValueName("key-event");

   /** event, when canvas dimension was changed */
   public static final VName DIMENSION_EVENT = buildValueName("dimension-event");

   /** window title */
   public static final VName TITLE = buildValueName("title");

   /** icon file path */
   public static final VName ICON_FILE = buildValueName("icon-file");

   /** device number */
   public static final VName SOURCE_NUMBER = buildValueName("source-number");

   /** position int[2] */
   public static final VName POSITION = buildValueName("position");

   /** value of MouseEventTypeEnum or KeyEventTypeEnum */
   public static final VName TYPE = buildValueName("type");

   public static final VName COUNT = buildValueName("count");

   public static final VName KEYCODE = buildValueName("key-code");
   public static final VName CHAR = buildValueName("char");

   public static final VName TIME = buildValueName("time");

   /** value of MouseButtonEnum */
   public static final VName BUTTON = buildValueName("button");

   public static final VName STATEMASK = buildValueName("state-mask");

   public static final VName SOURCE_TYPE = buildValueName("source-type");

   public static final VName DIMENSION = buildValueName("dimension");

   public static final VName CANVAS_TYPE = buildValueName("canvas-type");

   public static final VName FULL_SCREEN = buildValueName("full-screen");

   public static final VName MOUSE_STATUS_EVENT = buildValueName("mouse-status-event");

   public static final VName MOUSE_STATUS_COMMAND = buildValueName("mouse-status-command");

   public static final VName VISIBLE = buildValueName("visible");

   public static final VName CONFINE = buildValueName("confine");

   /** center mouse position */
   public static final VName CENTER = buildValueName("center");

   /** grab input-focus on activation */
   private static final VName REQUEST_FOCUS = buildValueName("request-focus");

   /** Putting the application window into 'always on top' mode */
   private static final VName ALWAYS_ON_TOP = buildValueName("allways-on-top");

   /** disable window decorations */
   private static final VName UNDECORATED = buildValueName("undecorated");

   /**
    * Used as the navigation configuration bundle name and, in sendExternNavigation, also as the
    * key for the navigation type value.
    */
   public static final VName NAVIGATION = buildValueName("navigation");

   public static final VName AUTO_CONNECT_TO_BRANCH3D = buildValueName("auto-connect-to-branch3d");

   public static final VName NAVIGATION_TYPE = buildValueName("navigation-type");

   /** enable or disable Navigation at startup */
   public static final VName NAVIGATION_ACTIVE = buildValueName("active");

   /** 6-dof mouse steering */
   public static final VName RPG = buildValueName("rpg");

   /** 4-dof first person mouse steering, without roll */
   public static final VName FPS = buildValueName("fps");

   /** *.properties file for key mapping */
   public static final VName KEY_CONFIG_FILE = buildValueName("key-config-file");

   public static final VName CANVAS_XPATH = buildValueName("canvas-xpath");

   public static final VName EXTERNAL_NAVIGATION_EVENT = buildValueName("external-navigation-event");

   public static final VName FACTORS = buildValueName("factors");

   // --------------------------------------------------
   // configuration fields
   // --------------------------------------------------

   private boolean fullScreen;

   /**
    * Set from configuration only when it has at least four entries; it is handed to the canvas
    * when sizing, replaced by the size the canvas returns, and cloned on every set and get.
    */
   private Integer[] dimension;

   private String title = STANDARD_TITLE;

   private String iconFileName = "causetree-logo-16.png";

   private boolean autoConnectToBranch3D = true;

   /** 1. factor -> mouse, 2. factor -> move + 3. factor -> spin */
   private Float[] factors;

   /**
    * Navigation type from configuration; initNavigation matches it case-insensitively against the
    * FPS name, and any other text makes activation throw.
    */
   private String lookingMode;

   /**
    * Key mapping file, converted from the configured URI and exposed through getKeyConfigPath.
    */
   private Path keyConfigFilePath;

   // --------------------------------------------------
   // active fields
   // --------------------------------------------------

   private CausetreeCanvas canvas;

   /**
    * Built on each activation, or lazily by getNavigation when navigation is active; while it is
    * non-null and activeNavigation is true, generated input events stay local instead of being
    * sent.
    */
   private Navigation navigation;

   /**
    * Set by parentAdded when a RenderElement becomes a parent, and cleared by parentRemoved.
    */
   private RenderElement renderElement;

   /**
    * Connection added to the branch3d tree element by initatateInternBranch3DConnection; it stays
    * null when no branch3d element was found, which is what disconnectInternBranch3DConnection
    * checks.
    */
   private MessageConnection branch3dMessageConnection;

   private Branch3DElement branch3dElement;

   /**
    * Controls both whether getNavigation may build a navigation and whether input events are
    * routed to it.
    */
   private boolean activeNavigation;

   // --------------------------------------------------

   private CameraPosition cameraPosition = new CameraPosition();

   /**
    * @param factory
    *            factory of the branch
    * @param elementPath
    *            path of the element
    * @param elementType
    *            elementType of the element
    */
   public CanvasElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType) {
      super(factory, elementPath, elementType);
   }

   /**
    * Returns true only when the bundle and name are known and the value has the expected type.
    * Canvas values are refused silently, and so is FACTORS, while the other navigation values log
    * an error first. Anything unrecognised ends in false.
    */
   @Override
   protected boolean setConfigValue(VName bundleName, VName name, Serializable newValue) {
      if (bundleName.equals(CANVAS)) {
         // A dimension array with fewer than four entries is refused, so the stored dimension
         // always has at least four entries when it comes from configuration.
         if (name.equals(DIMENSION) && (newValue != null) && (newValue instanceof Integer[]) && (((Integer[]) newValue).length >= 4)) {
            setDimension((Integer[]) newValue);
            return true;
         } else if (name.equals(FULL_SCREEN) && (newValue != null) && (newValue instanceof Boolean)) {
            setFullScreen((Boolean) newValue);
            return true;
         } else if (name.equals(TITLE) && (newValue != null) && (newValue instanceof String)) {
            title = (String) newValue;
            return true;
         }
      } else if (bundleName.equals(NAVIGATION)) {
         // navigation
         if (name.equals(FACTORS)) {
            if ((newValue != null) && (newValue instanceof Float[])) {
               factors = (Float[]) newValue;
               return true;
            }
         } else if (name.equals(NAVIGATION_TYPE)) {
            if ((newValue != null) && (newValue instanceof String)) {
               lookingMode = (String) newValue;
               return true;
            } else {
               LOGGER.error(NAVIGATION_TYPE + " value is invalid");
            }
         } else if (name.equals(NAVIGATION_ACTIVE)) {
            if ((newValue != null) && (newValue instanceof Boolean)) {
               activeNavigation = (Boolean) newValue;
               return true;
            } else {
               LOGGER.error(NAVIGATION_ACTIVE + " value is invalid");
            }
         } else if (name.equals(KEY_CONFIG_FILE)) {
            if ((newValue != null) && (newValue instanceof URI)) {
               // The configured URI is converted to a Path once here, so later readers get a Path
               // directly.
               keyConfigFilePath = convertToPath((URI) newValue);
               return true;
            } else {
               LOGGER.error(KEY_CONFIG_FILE + " value is invalid");
            }
         } else if (name.equals(AUTO_CONNECT_TO_BRANCH3D)) {
            if ((newValue != null) && (newValue instanceof Boolean)) {
               autoConnectToBranch3D = (Boolean) newValue;
               return true;
            } else {
               LOGGER.error(AUTO_CONNECT_TO_BRANCH3D + " value is invalid");
            }
         }
      }

      return false;
   }

   /**
    * Nothing is checked or derived here; the stored values are only read later, in branchComposing
    * and activating.
    */
   @Override
   protected void allConfigValuesSet() {
      // empty
   }

   /**
    * Builds a fresh handler set each time it is called. The mouse and key handlers share one
    * FPSInputStrategie and the same cameraPosition, so both move a single camera. It needs
    * lookingMode, dimension and at least three factors to be set.
    */
   private void initNavigation() {
      final Collection<AInputHandler> inputhandlers = new HashSet<>();

      if (lookingMode.equalsIgnoreCase(FPS.toString())) {
         final FPSInputStrategie inputStrategy = new FPSInputStrategie();

         // mouse ----------------------------------
         final MouseHandler mouseInputHandler = new MouseHandler(this, inputStrategy, cameraPosition);
         // The first factor scales mouse movement and is applied together with the current window
         // dimension.
         mouseInputHandler.setDimensionAndFactor(dimension, factors[0]);
         inputhandlers.add(mouseInputHandler);

         // key ------------------------------------
         final KeyHandler keyInputHandler = new KeyHandler(this, inputStrategy, cameraPosition);
         // The second and third factors are the key move and spin speeds.
         keyInputHandler.setMoveAndSpinFactor(factors[1], factors[2]);
         inputhandlers.add(keyInputHandler);

         navigation = new Navigation(inputhandlers);
         return;
      }

      // Reached for every navigation type other than FPS, including an RPG setting.
      throw new IllegalArgumentException("No input strategy found for '" + lookingMode + "'!");
   }

   /**
    * Builds the navigation on first use only when navigation is active, so it returns null while
    * navigation is inactive and activation has not yet built one.
    */
   public Navigation getNavigation() {
      if ((navigation == null) && activeNavigation) {
         initNavigation();
      }

      return navigation;
   }

   // --------------------------------------------------
   // Message call
   // --------------------------------------------------

   @Override
   public MessageStatusEnum callMessage(Message message) {

      // The bundle's definition name selects the branch below; names that are not handled here go
      // to the superclass.
      final ValueBundle valueBundle = message.getValueBundle();
      final ValueDefinitionBundle valueDefinitionBundle = valueBundle.getValueDefinitionBundle();
      final VName bundleName = valueDefinitionBundle.getName();

      if (bundleName.equals(CANVAS_COMMAND)) {
         // The requested values are stored first, so they are kept even when no canvas exists.
         // Both must be present, because the size is cloned and the Boolean is unboxed.
         setDimension((Integer[]) valueBundle.getValue(DIMENSION));
         setFullScreen((Boolean) valueBundle.getValue(FULL_SCREEN));

         if (canvas != null) {
            // The canvas may refuse or adjust the request, so its answer overwrites the stored
            // values. For example, if full screen is requested and the canvas reports false with
            // its actual size, false and that size are stored and then announced.
            final Pair<Boolean, Integer[]> pair = canvas.setWindowSizeAndLocation(fullScreen, dimension);

            setDimension(pair.getValue());
            setFullScreen(pair.getKey());
         }

         // send DimensionMessage
         sendDimensionMessage();
      } else if (bundleName.equals(MOUSE_STATUS_COMMAND)) {
         // Both flags must be present in the bundle, because they are unboxed to primitive
         // booleans.
         final boolean visible = (Boolean) valueBundle.getValue(VISIBLE);
         final boolean confine = (Boolean) valueBundle.getValue(CONFINE);

         // Needs a built canvas; the remaining status flags are passed as false and the position
         // as null.
         canvas.setMouseStatus(new MouseStatus(visible, confine, false, false, false, null));
      } else if (bundleName.equals(MatrixElement.MATRIX_EVENT)) {
         // The received Double array is converted to primitives and then to a Matrix4d.
         final Double[] matrixArray = (Double[]) valueBundle.getValue(MatrixElement.MATRIX);
         final Matrix4d matrix = MatrixElement.getMatrixFromArray(PrimitivObjectArrayConverter.convertDoubleArray(matrixArray));

         // The camera is only overwritten, and the change only logged, when the received matrix
         // differs from the current one.
         if (!cameraPosition.getMatrix().equals(matrix)) {
            LOGGER.debug("set matrix from event:" + Arrays.toString(matrixArray));
            cameraPosition.setMatrix(matrix);
         }
         // Unlike the other two branches, a matrix event is reported as delivered here and does
         // not reach the superclass.
         return MessageStatusEnum.DELIVERED_AT_ELEMENT;
      }

      // Canvas and mouse status commands also pass through here after being handled above.
      return super.callMessage(message);
   }

   @Override
   public void branchComposing() throws BranchCompositionException {

      // Order matters here: the canvas is built, initiated, sized, and its surface set up, and
      // only then are the returned size and full-screen state stored. The branch3d link is made
      // next, and the dimension message is sent last, so it carries the final values.
      buildCanvas();

      if (canvas != null) {
         canvas.initiateCanvas();

         // set Dimension and FullScreen and send dimension message
         final Pair<Boolean, Integer[]> pair = canvas.setWindowSizeAndLocation(fullScreen, dimension);
         canvas.initCanvasSurface();

         setDimension(pair.getValue());
         setFullScreen(pair.getKey());
      }

      // When auto connect is on but no branch3d element exists, the connection step only logs and
      // returns.
      if (autoConnectToBranch3D) {
         initatateInternBranch3DConnection();
      }

      // Sent even without a canvas, using whatever dimension and full-screen values configuration
      // gave.
      sendDimensionMessage();
   }

   private void buildCanvas() {
      // The only canvas type created, so every null check on canvas later guards only against use
      // before branchComposing.
      canvas = new NewtCanvas(this);
   }

   @Override
   public void branchDecomposing() {
      if (canvas != null) {
         canvas.destroy();
      }

      if (autoConnectToBranch3D) {
         disconnectInternBranch3DConnection();
      }
   }

   @Override
   protected boolean activating() {
      // Navigation is rebuilt on every activation, whatever the activeNavigation flag says. The
      // canvas decides the result, and activation fails without a canvas.
      if (canvas != null) {
         initNavigation();
         return canvas.activating();
      } else {
         return false;
      }
   }

   @Override
   protected boolean deactivating() {
      if (canvas != null) {
         // Without a canvas there is nothing to release, so deactivation reports success.
         return canvas.deactivating();
      } else {
         return true;
      }
   }

   // --------------------------------------------------
   // generate Events
   // --------------------------------------------------

   /**
    * generate Event with MouseEventTypeEnum or KeyEventTypeEnum
    * 
    * @param sourceNumber
    *            device number
    * @param position
    *            int[2]
    * @param button
    *            MouseButtonEnum
    * @param stateMask
    *            stateMask
    * @param type
    *            eventType
    * @param count
    *            count 0 or 1
    * @param time
    *            event time
    * @param sourceType
    *            sourceType String
    */
   public void generateMouseEvent(Integer sourceNumber, Integer[] position, Short button, Integer stateMask, VName type, Short count, Long time, VName sourceType) {

      // TYPE and SOURCE_TYPE are stored as the names' string forms rather than as VName objects.
      LOGGER.debug("generateMouseEvent, type:" + type + ", button:" + button + ", state:" + stateMask + ", position:" + Arrays.toString(position));

      final Map<VName, Serializable> valueMap = new HashMap<>(8);
      final ValueDefinitionBundle valueDefinitionBundle = valueHandler.getMessageDefinitionMap().getValueDefinitionBundle(MOUSE_EVENT);
      valueMap.put(SOURCE_NUMBER, sourceNumber);
      valueMap.put(POSITION, position);
      valueMap.put(BUTTON, button);
      valueMap.put(STATEMASK, stateMask);
      valueMap.put(TYPE, type.getNameAsString());
      valueMap.put(COUNT, count);
      valueMap.put(TIME, time);
      valueMap.put(SOURCE_TYPE, sourceType.getNameAsString());

      final ValueBundle valueBundle = new ValueBundle(valueDefinitionBundle, valueMap);

      // With active local navigation the event is consumed by the input handlers and no message is
      // sent; otherwise it is published as a MOUSE_EVENT message.
      if ((navigation != null) && activeNavigation) {
         /* local Navigation event only call AInputHandlers */
         navigation.processMouseEvent(valueBundle);
      } else {
         messageHandler.sendMessage(valueBundle);
      }

   }

   /**
    * @param character
    *            character
    * @param keyCode
    *            keyCode
    * @param stateMask
    *            stateMask
    * @param type
    *            type PRESSED or RELEASED
    * @param time
    *            time
    * @param sourceType
    *            sourceType String
    */
   public void generateKeyEvent(Integer character, Integer keyCode, Integer stateMask, VName type, Integer time, VName sourceType) {
      // Builds a KEY_EVENT bundle with the same routing rule as generateMouseEvent: local
      // navigation if active, otherwise a message.
      LOGGER.debug("generateKeyEvent, type:" + type + ", char:" + keyCode + ", state:" + stateMask);

      final Map<VName, Serializable> valueMap = new HashMap<>(6);
      final ValueDefinitionBundle valueDefinitionBundle = valueHandler.getMessageDefinitionMap().getValueDefinitionBundle(KEY_EVENT);

      valueMap.put(CHAR, character);
      valueMap.put(KEYCODE, keyCode);
      valueMap.put(STATEMASK, stateMask);
      valueMap.put(TYPE, type.getNameAsString());
      valueMap.put(TIME, time);
      valueMap.put(SOURCE_TYPE, sourceType.getNameAsString());

      final ValueBundle valueBundle = new ValueBundle(valueDefinitionBundle, valueMap);

      if ((navigation != null) && activeNavigation) {
         /* local Navigation event only call AInputHandlers */
         navigation.processKeyEvent(valueBundle);
      } else {
         messageHandler.sendMessage(valueBundle);
      }
   }

   public void sendExternNavigation(String navigationType) {
      // Sends the given navigation type under the NAVIGATION key, together with the configured
      // factors.
      final Map<VName, Serializable> valueDefinitionList = new HashMap<>(3);
      final ValueDefinitionBundle valueDefinitionBundle = getConfigHandler().getMessageDefinitionMap().getValueDefinitionBundle(EXTERNAL_NAVIGATION_EVENT);

      valueDefinitionList.put(NAVIGATION, navigationType);
      valueDefinitionList.put(FACTORS, factors);

      getMessageHandler().sendMessage(new ValueBundle(valueDefinitionBundle, valueDefinitionList));
   }

   public void sendMatrixCommand(Matrix4d matrix) {
      // Converts the matrix to a Double array so it can travel in a bundle, and sends it with the
      // factors as a matrix command.
      final Double[] matrixArray = MatrixElement.getArrayFromMatrix(matrix);
      final Map<VName, Serializable> valueMap = new HashMap<>(2);
      final ValueDefinitionBundle valueDefinitionBundle = getConfigHandler().getMessageDefinitionMap().getValueDefinitionBundle(MatrixElement.MATRIX_COMMAND);

      valueMap.put(MatrixElement.MATRIX, matrixArray);
      valueMap.put(FACTORS, factors);

      getMessageHandler().sendMessage(new ValueBundle(valueDefinitionBundle, valueMap));
   }

   public void sendMouseStatus(MouseStatus mouseStatus) {
      // Each status flag is copied into the MOUSE_STATUS_EVENT bundle.
      final Map<VName, Serializable> valueMap = new HashMap<>(2);
      final ValueDefinitionBundle valueDefinitionBundle = getConfigHandler().getMessageDefinitionMap().getValueDefinitionBundle(MOUSE_STATUS_EVENT);

      // visibility; false = invisible
      valueMap.put(VISIBLE, mouseStatus.isVisible());

      // default false; true = confine pointer to the window
      valueMap.put(CONFINE, mouseStatus.isConfine());

      // grab focus after activation
      valueMap.put(REQUEST_FOCUS, mouseStatus.isRequestFocus());

      // window always on top mode
      valueMap.put(ALWAYS_ON_TOP, mouseStatus.isAlwaysOnTop());

      // window decorations?
      valueMap.put(UNDECORATED, mouseStatus.isUndecorated());

      final Integer[] position = mouseStatus.getPosition();
      // The position is sent only when the status carries one, so receivers must handle its
      // absence.
      if (position != null) {
         // NOTE: canvas position or from nativeScreenPositionOnScreen
         valueMap.put(POSITION, position);
      }

      getMessageHandler().sendMessage(new ValueBundle(valueDefinitionBundle, valueMap));
   }

   public void sendSetPickRayCommand(Float[] origin, Float[] destination) {
      // Sends a set-pick-ray command; a null origin or destination is left out of the bundle
      // instead of being sent as null.
      final Map<VName, Serializable> valueMap = new HashMap<>(2);
      final ValueDefinitionBundle valueDefinitionBundle = getConfigHandler().getMessageDefinitionMap().getValueDefinitionBundle(PickerElement.SET_PICK_RAY_COMMAND);

      if (origin != null) {
         valueMap.put(PickerElement.ORIGIN, origin);
      }
      if (destination != null) {
         valueMap.put(PickerElement.DESTINATION, destination);
      }

      getMessageHandler().sendMessage(new ValueBundle(valueDefinitionBundle, valueMap));
   }

   public void sendPickCommand(Float[] origin, Float[] destination, int frames) {
      // Same rule as sendSetPickRayCommand for a null origin or destination, plus a FRAMES count
      // that is always included.
      final Map<VName, Serializable> valueMap = new HashMap<>(2);
      final ValueDefinitionBundle valueDefinitionBundle = getConfigHandler().getMessageDefinitionMap().getValueDefinitionBundle(PickerElement.PICK_COMMAND);

      if (origin != null) {
         valueMap.put(PickerElement.ORIGIN, origin);
      }
      if (destination != null) {
         valueMap.put(PickerElement.DESTINATION, destination);
      }

      valueMap.put(PickerElement.FRAMES, frames);

      getMessageHandler().sendMessage(new ValueBundle(valueDefinitionBundle, valueMap));
   }

   public void sendDimensionMessage() {
      LOGGER.debug("sendDimensionMessage - dimension:" + Arrays.toString(dimension));
      // With an old value of null, PropertyChangeSupport fires this event on every call, even when
      // the dimension has not changed.
      propertyChangeSupport.firePropertyChange(DIMENSION.getNameAsString(), null, dimension);

      final Map<VName, Serializable> valueMap = new HashMap<>(2);
      // Both the bus message and the property event carry the current field values, so callers set
      // dimension and full screen before calling this.
      final ValueDefinitionBundle valueDefinitionBundle = valueHandler.getMessageDefinitionMap().getValueDefinitionBundle(DIMENSION_EVENT);

      valueMap.put(DIMENSION, dimension);
      valueMap.put(FULL_SCREEN, fullScreen);

      messageHandler.sendMessage(new ValueBundle(valueDefinitionBundle, valueMap));
   }

   public Integer[] getDimension() {
      // Returns a copy so callers cannot change the stored size; it requires a dimension to have
      // been set.
      return dimension.clone();
   }

   /**
    * Stores a copy of the array, records it in the CANVAS value bundle and, once navigation
    * exists, passes the new size with the first factor to the mouse handler.
    */
   public void setDimension(Integer[] dimension) {
      // set dimensionArray
      this.dimension = dimension.clone();

      valueHandler.addValue(CANVAS, DIMENSION, dimension);

      // set value in MouseHandler
      if (navigation != null) {
         // The mouse handler is looked up by type, because the navigation may hold no mouse
         // handler.
         final MouseHandler mouseHandler = (MouseHandler) navigation.getInputHandler(AInputHandler.Type.mouse);
         if (mouseHandler != null) {
            mouseHandler.setDimensionAndFactor(dimension, factors[0]);
         }
      }
   }

   public boolean isFullScreen() {
      return fullScreen;
   }

   /**
    * Stores the flag and mirrors it into the CANVAS value bundle, like setDimension.
    */
   public void setFullScreen(boolean fullScreen) {
      this.fullScreen = fullScreen;

      valueHandler.addValue(CANVAS, FULL_SCREEN, fullScreen);
   }

   public String getTitle() {
      return title;
   }

   public String getIconFileName() {
      return iconFileName;
   }

   /**
    * Reports false until a canvas has been built; after that, the canvas decides.
    */
   public boolean isEnabled() {
      if (canvas == null) {
         return false;
      }

      return canvas.isEnabled();
   }

   /**
    * Returns null until branchComposing has built a canvas.
    */
   public GraphicsOutputDevice getSurface() {
      if (canvas == null) {
         return null;
      }
      return canvas.getSurface();
   }

   public CausetreeCanvas getCanvas() {
      return canvas;
   }

   /**
    * Only a RenderElement parent is remembered; any other parent is ignored.
    */
   @Override
   public void parentAdded(Element parent) {
      if (parent instanceof RenderElement) {
         this.renderElement = (RenderElement) parent;
      }
   }

   @Override
   public void parentRemoved(Element parent) {
      // Losing the render parent destroys the window, since the canvas cannot render without it.
      if (parent instanceof RenderElement) {
         this.canvas.destroy();
         this.renderElement = null;
      }
   }

   public RenderElement getRenderElement() {
      return renderElement;
   }

   public GLWindow getWindowObject() {
      // Needs a built canvas.
      return canvas.getWindowObject();
   }

   /**
    * Links this element to the first element of type core3d/branch3d, so that it receives
    * VIEW_ENVIRONMENT_EVENT messages. The link is made both as a message connection on that tree
    * element and as a destination on the message event bus.
    */
   private void initatateInternBranch3DConnection() {

      // Only the first match is used; any further branch3d elements are ignored.
      final List<TreeElement> treeElements = getTree().getTreeElementsByType("core3d", "branch3d");

      // When none is found, both connection fields stay null, so the later disconnect returns at
      // once.
      if (treeElements.size() < 1) {
         LOGGER.info("no branch3d element found");
         return;
      }

      final TreeElement canvasTreeElement = treeElements.get(0);
      final Element element = canvasTreeElement.getElement();

      if ( !(element instanceof Branch3DElement)) {
         LOGGER.error("element is NOT a branch3d element");
         return;
      }

      branch3dElement = (Branch3DElement) element;

      URI uri = null;

      try {
         // The destination URI is "element:/" followed by this element's path text, so the
         // connection and the bus entry both point back at this canvas element.
         uri = new URI("element:/" + getTreeElement().getElementPath().toString());
         branch3dMessageConnection = new MessageConnection(uri);
         branch3dMessageConnection.addActivatedMessage(Branch3DElement.VIEW_ENVIRONMENT_EVENT);
         branch3dElement.getTreeElement().addMessageConnection(branch3dMessageConnection);

         factory.messageEventbusService.addMessageDestination(Branch3DElement.VIEW_ENVIRONMENT_EVENT, uri);

      } catch (URISyntaxException ex) {
         LOGGER.error("URISyntaxException", ex);
      }
   }

   private void disconnectInternBranch3DConnection() {
      // no connection was made when no branch3d element was found
      if (branch3dMessageConnection == null) {
         return;
      }

      final URI destination = branch3dMessageConnection.getDestination();
      // The bus destination is removed before the branch3d element is checked, so the bus entry is
      // cleared even when that element is unknown.
      factory.messageEventbusService.removeMessageDestination(Branch3DElement.VIEW_ENVIRONMENT_EVENT, destination);

      if (branch3dElement == null) {
         LOGGER.error("canvas element is null");
         return;
      }

      branch3dElement.getTreeElement().removeMessageConnection(branch3dMessageConnection);
   }

   public Path getKeyConfigPath() {
      return keyConfigFilePath;
   }
}
