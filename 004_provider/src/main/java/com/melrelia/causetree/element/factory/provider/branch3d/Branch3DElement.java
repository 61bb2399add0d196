package com.melrelia.causetree.element.factory.provider.branch3d;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.MessageConnection;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.IGroup3DElement;
import com.melrelia.causetree.element.factory.provider.NodeElement;
import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.PrimitivObjectArrayConverter;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.Background;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.Node;
import org.j3d.aviatrix3d.SimpleLayer;
import org.j3d.aviatrix3d.SimpleScene;
import org.j3d.aviatrix3d.SimpleViewport;
import org.j3d.aviatrix3d.ViewEnvironment;
import org.j3d.aviatrix3d.Viewpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements an Aviatrix3D Layer, handles its lifecycle and serves as a composition element
 * in the element tree of a CauseTree application. <br>
 * The functionality of the embedded Aviatrix3D elements are implemented in the protected internal
 * classes. The public methods are delegates to this functionality and realize mainly the composition
 * with surrounding elements.
 */
public class Branch3DElement extends Abstract3DElement implements IGroup3DElement {

  private static final Logger LOGGER = LoggerFactory.getLogger(Branch3DElement.class);

  /**
   * Internal name for read/write access to values of the view environment of the simple scene.
   */
  static final VName VIEW_ENVIRONMENT = buildValueName("view-environment");

  /**
   * Default dimension of the screen size.
   */
  static final int[] DEFAULT_DIMENSION = new int[] {0, 0, 800, 600};

  /**
   * Command to import a scene from a file.
   */
  public final static VName IMPORT_SCENE_COMMAND = buildValueName("import-scene-command");

  /**
   * Event to indicate that a model file is loaded and added to a group branch or its group nodes.
   */
  public final static VName MODEL_FILE = buildValueName("model-file");

  /**
   * The view environment has changed. The new view environment values are sended.
   */
  public final static VName VIEW_ENVIRONMENT_EVENT = buildValueName("view-environment-event");

  /**
   * Name fragment for the view frustum value of the view environment of the simple scene. <br>
   * This corresponds with the method {@code ViewEnvironment.getViewFrustum()}.
   */
  public final static VName VIEW_FRUSTUM = buildValueName("view-frustum");

  /**
   * Name fragment for the horizontal field of view value of the view environment of the simple
   * scene. <br>
   * This corresponds with the method {@code ViewEnvironment.getFieldOfView()}.
   */
  public final static VName FIELD_OF_VIEW = buildValueName("field-of-view");

  /**
   * Name fragment for the ratio between width and height of the view environment of the simple
   * scene. <br>
   * This corresponds with the method {@code ViewEnvironment.getAspectRatio()}.
   */
  public final static VName ASPECT_RATIO = buildValueName("aspect-ratio");

  /**
   * Name fragment for the distance between the eye and the far clipping plane of the view
   * environment of the simple scene. <br>
   * This corresponds with the method {@code ViewEnvironment.getFarClipDistance()}.
   */
  public final static VName FAR_CLIP_DISTANCE = buildValueName("far-clip-distance");

  /**
   * Name fragment for the distance between the eye and the near clipping plane of the view
   * environment of the simple scene. <br>
   * This corresponds with the method {@code ViewEnvironment.getNearClipDistance()}.
   */
  public final static VName NEAR_CLIP_DISTANCE = buildValueName("near-clip-distance");

  /**
   * Name fragment for the dimension value (size) of the Aviatrix3D viewpoint.
   */
  public final static VName DIMENSION = buildValueName("dimension");

  /**
   * Current dimension of the embedded Aviatrix3D viewport.
   */
  protected int[] dimension = DEFAULT_DIMENSION;

  /**
   * Holds the simple layer of the embedded Aviatrix3D Layer. <br>
   * Delegate from Branch3DElement.
   */
  protected InternalLayer internalLayer;

  /**
   * Holds the simple scene of the embedded Aviatrix3D Scene. <br>
   * Delegate from Branch3DElement.
   */
  protected InternalScene internalScene;

  /**
   * Holds the viewport of the embedded Aviatrix3D Layer. <br>
   * Delegate from Branch3DElement.
   */
  protected InternalViewport internalViewport;

  /**
   * Holds the group of the embedded Aviatrix3D scene. <br>
   * Delegate from Branch3DElement.
   */
  protected InternalGroup internalGroup;

  protected List<NodeElement> nodeList = new ArrayList<>();

  /*
   * Event communication endpoint at the canvas element.
   */
  private MessageConnection canvasMessageConnection;
  /**
   * Kept from composing so that decomposing removes the connection from the same canvas element it
   * was added to.
   */
  private Element canvasElement;

  /**
   * Constructor of {@code Branch3DElement} with an element factory and the path. <br>
   * Attribute: none.
   *
   * @param factory the element factory
   * @param elementPath the UID for this element in the tree
   */
  public Branch3DElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType) {
    super(factory, elementPath, elementType, null);

    // Runs after the super constructor and the field initializers, so the tree path and element
    // type used by the internal parts are set, and dimension still holds DEFAULT_DIMENSION.
    init();
  }

  /**
   * Constructor of {@code Branch3DElement} with an element factory, a path and attributes.
   *
   * @param factory the element factory
   * @param elementPath the UID for this element in the tree
   * @param properties a object with the properties of a abstract element
   */
  public Branch3DElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType, Object properties) {
    super(factory, elementPath, elementType, properties);

    init();
  }

  /**
   * Builds the chain layer -> viewport -> scene -> group. The viewport gets its dimension before
   * it is attached to the layer. Each part is wired to the next only after all four exist.
   */
  private void init() {
    internalLayer = new InternalLayer(this);
    internalViewport = new InternalViewport(this);
    internalScene = new InternalScene(this);
    internalGroup = new InternalGroup(this);

    internalViewport.setDimension(dimension);
    internalLayer.setViewport(internalViewport.simpleViewport);
    internalScene.setRenderedGeometry(internalGroup.getGroup());
    internalViewport.setScene(internalScene.getSimpleScene());

  }

  @Override
  public void childAdded(Element child) {
    // Only NodeElement children enter the Aviatrix3D group. Other child types are ignored here.
    if (child instanceof NodeElement) {
      if (LOGGER.isDebugEnabled()) {
        TreeElement childTreeElement = child.getTreeElement();
        LOGGER.debug("add node '" + childTreeElement.getElementPath() + "' to InternalGroup(" + internalGroup.getNodeCount());
      }
      internalGroup.addNodeElement((NodeElement) child);
    }
  }

  @Override
  public void childRemoved(Element child) {
    if (child instanceof NodeElement) {
      if (LOGGER.isDebugEnabled()) {
        TreeElement childTreeElement = child.getTreeElement();
        LOGGER.debug("remove node '" + childTreeElement.getElementPath() + "' from InternalGroup(" + internalGroup.getNodeCount());
      }
      internalGroup.removeNodeElement((NodeElement) child);
    }
  }

  /**
   * Linked elements are treated like children, so non-node elements are skipped in the same way.
   */
  @Override
  public void addLinkedElements(Collection<Element> linkedElementList) {
    for (Element iElement : linkedElementList) {
      childAdded(iElement);
    }
  }

  @Override
  public void removeLinkedElements(Collection<Element> linkedElementList) {
    for (Element iElement : linkedElementList) {
      childRemoved(iElement);
    }
  }

  @Override
  public Group getGroup() {
    return internalGroup.getGroup();
  }

  @Override
  public Node getNode() {
    return internalGroup.getGroup();
  }

  /**
   * A node child that built a new node (such as a light) has it put into the group.
   */
  @Override
  public void updateChildNodeElement(NodeElement child) {
    internalGroup.updateNodeElement(child);
  }

  public SimpleScene getSimpleScene() {
    return internalScene.getSimpleScene();
  }

  public SimpleViewport getSimpleViewport() {
    return internalViewport.simpleViewport;
  }

  public SimpleLayer getSimpleLayer() {
    return internalLayer.getSimpleLayer();
  }

  @Override
  protected void getApplicationUpdateObserverMap(Map<String, ApplicationUpdateObserver> applicationUpdateObserverMap) {
    // Keys combine the element path and a suffix, so the four observers of one element don't
    // overwrite each other. For a path printing as "a/b" the keys are "a/b/_layer", "a/b/_scene",
    // "a/b/_viewport" and "a/b/_group".
    applicationUpdateObserverMap.put(treeElement.getElementPath().toString() + "/_layer", internalLayer);
    applicationUpdateObserverMap.put(treeElement.getElementPath().toString() + "/_scene", internalScene);
    applicationUpdateObserverMap.put(treeElement.getElementPath().toString() + "/_viewport", internalViewport);
    applicationUpdateObserverMap.put(treeElement.getElementPath().toString() + "/_group", internalGroup);
  }

  public void setViewpoint(Viewpoint viewpoint) {
    LOGGER.debug("setViewpoint:" + viewpoint);
    internalScene.setViewpoint(viewpoint);
  }

  public void setBackground(Background background) {
    LOGGER.debug("setBackground:" + background);
    internalScene.setBackground(background);
  }

  @Override
  public void branchComposing() throws BranchCompositionException {
    // The superclass composes first, because the canvas element is looked up through it.
    // Decomposing undoes the steps in reverse order.
    super.branchComposing();
    initatateInternCanvasConnection();
  }

  @Override
  public void branchDecomposing() throws BranchCompositionException {
    // The connection is removed before the superclass decomposes, mirroring branchComposing.
    disconnectInternCanvasConnection();
    super.branchDecomposing();
  }

  @Override
  protected boolean activating() {
    return true;
  }

  @Override
  protected boolean deactivating() {
    return false;
  }

  /**
   * Registers this element as a receiver of the canvas DIMENSION_EVENT, both on the canvas tree
   * element and on the event bus. The URI is "element:/" followed by the path string, so a path
   * printing as "a/b" gives "element:/a/b".
   */
  private void initatateInternCanvasConnection() {
    canvasElement = super.getCanvasElement();
    // Without a canvas no connection is made. canvasMessageConnection stays null and decomposing
    // only logs.
    if (canvasElement == null) {
      LOGGER.error("canvas element is null");
    } else {
      LOGGER.debug("canvas element found '" + canvasElement.getName() + "'");

      URI uri = null;
      try {
        uri = new URI("element:/" + this.getTreeElement().getElementPath().toString());

        canvasMessageConnection = new MessageConnection(uri);
        canvasMessageConnection.addActivatedMessage(CanvasElement.DIMENSION_EVENT);
        canvasElement.getTreeElement().addMessageConnection(canvasMessageConnection);
        factory.messageEventbusService.addMessageDestination(CanvasElement.DIMENSION_EVENT, uri);

      } catch (URISyntaxException ex) {
        // An invalid URI also leaves canvasMessageConnection unset, so the registration on the
        // canvas is skipped.
        LOGGER.error("URISyntaxException", ex);
      }

    }
  }

  private void disconnectInternCanvasConnection() {

    // no connection was established while composing
    if (canvasMessageConnection == null) {
      LOGGER.error("canvas message connection is null");
      return;
    }
    // The destination comes from the connection itself, so the bus entry removed is the one
    // registered while composing.
    URI destination = canvasMessageConnection.getDestination();
    factory.messageEventbusService.removeMessageDestination(CanvasElement.DIMENSION_EVENT, destination);
    if (canvasElement == null) {
      LOGGER.error("canvas element is null");
    } else {
      canvasElement.getTreeElement().removeMessageConnection(canvasMessageConnection);

    }
  }

  @Override
  public MessageStatusEnum callMessage(Message message) {
    ValueBundle valueBundle = message.getValueBundle();
    ValueDefinitionBundle valueDefinitionBundle = valueBundle.getValueDefinitionBundle();
    LOGGER.debug("call message '" + valueDefinitionBundle.getName() + "' at element '" + getName() + "'");

    VName commandName = valueDefinitionBundle.getName();

    ValueDefinition parameter = null;

    // Only the canvas dimension event is handled here. Every other message goes to the superclass.
    if (commandName.equals(CanvasElement.DIMENSION_EVENT)) {

      parameter = valueDefinitionBundle.getValueDefinition(CanvasElement.DIMENSION);

      // The value must be a Serializable array of integers. The converted array replaces the
      // current dimension and is pushed to the viewport right away.
      dimension = PrimitivObjectArrayConverter.convertIntegerArray((Serializable[]) valueBundle.getValue(parameter));
      LOGGER.debug("sceenSize: " + Arrays.toString(dimension));
      
      internalViewport.setDimension(dimension);

      return MessageStatusEnum.DELIVERED_AT_ELEMENT;
    }

    return super.callMessage(message);

  }

  /**
   * Send an event with the current values of the view environment.
   */
  public void sendViewEnvironmentEvent() {
    LOGGER.debug("sendViewFrustumEvent()");
    ViewEnvironment viewEnvironment = internalScene.getViewEnvironment();

    // getViewFrustum fills the six slots of the given array.
    double[] viewFrustum = new double[6];
    viewEnvironment.getViewFrustum(viewFrustum);
    LOGGER.debug("view frustum: " + Arrays.toString(viewFrustum));

    // property change event handling
    propertyChangeSupport.firePropertyChange(VIEW_FRUSTUM.getNameAsString(), null, viewFrustum);
    // property change event handling end

    Double[] viewFrustumArray = PrimitivObjectArrayConverter.convertDoubleArray(viewFrustum);
    // Property listeners receive the primitive double[]. The value handler and the message get the
    // boxed Double[].
    double fieldOfView = viewEnvironment.getFieldOfView();
    double aspectRatio = viewEnvironment.getAspectRatio();
    double farClipDistance = viewEnvironment.getFarClipDistance();
    double nearClipDistance = viewEnvironment.getNearClipDistance();

    valueHandler.addValue(VIEW_ENVIRONMENT, VIEW_FRUSTUM, viewFrustumArray);
    valueHandler.addValue(VIEW_ENVIRONMENT, FIELD_OF_VIEW, fieldOfView);
    valueHandler.addValue(VIEW_ENVIRONMENT, ASPECT_RATIO, aspectRatio);
    valueHandler.addValue(VIEW_ENVIRONMENT, FAR_CLIP_DISTANCE, farClipDistance);
    valueHandler.addValue(VIEW_ENVIRONMENT, NEAR_CLIP_DISTANCE, nearClipDistance);

    // The view environment values stored under VIEW_ENVIRONMENT are flagged transient after each
    // update.
    valueHandler.setValueDefinitionBundleTransient(VIEW_ENVIRONMENT, true);

    // Holds the same five values as the value handler. A capacity of 5 rounds up to 8 with a
    // resize threshold of 6, so no resize occurs.
    Map<VName, Serializable> valueMap = new HashMap<>(5);
    ValueDefinitionBundle valueDefinitionBundle = valueHandler.getMessageDefinitionMap().getValueDefinitionBundle(VIEW_ENVIRONMENT_EVENT);
    valueMap.put(VIEW_FRUSTUM, viewFrustumArray);
    valueMap.put(FIELD_OF_VIEW, fieldOfView);
    valueMap.put(ASPECT_RATIO, aspectRatio);
    valueMap.put(FAR_CLIP_DISTANCE, farClipDistance);
    valueMap.put(NEAR_CLIP_DISTANCE, nearClipDistance);

    messageHandler.sendMessage(new ValueBundle(valueDefinitionBundle, valueMap));
  }

}
