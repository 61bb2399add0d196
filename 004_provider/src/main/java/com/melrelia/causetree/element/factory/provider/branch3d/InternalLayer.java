package com.melrelia.causetree.element.factory.provider.branch3d;

import com.melrelia.causetree.element.factory.provider.Abstract3DElement;

import org.j3d.aviatrix3d.SimpleLayer;
import org.j3d.aviatrix3d.Viewport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a Aviatrix3D Layer.
 */
public class InternalLayer extends InternalAviatrix3D {

  private static final Logger LOGGER = LoggerFactory.getLogger(InternalLayer.class);

  private SimpleLayer simpleLayer;

  /**
   * Flag for updating the data of the simple layer.
   */
  public boolean isNodeDataDirty;

  /**
   * Kept so updateNodeDataChanges can apply it later when the renderer is running.
   */
  private Viewport viewport;

  /**
   * Constructor of {@code InternalLayer} with a {@code Abstract3DElement} as its parent
   * and the Aviatrix3D elements are created. <br>
   * Use the element to create the Aviatrix3D element parts.
   * 
   * @param element the Abstract3DElement
   */
  public InternalLayer(Abstract3DElement element) {
    super(element);
    simpleLayer = new SimpleLayer();
    simpleLayer.setUserData(new Abstract3DElement.UserData(element.getElementType(), element.getTreeElement().getElementPath()));
  }

  /**
   * Return the wrapped Aviatrix3D simple layer. <br>
   * This is a convenience method to provide the Aviatrix3D layer and not part of any interface.
   * 
   * @return the Aviatrix3D simple layer
   */
  public synchronized SimpleLayer getSimpleLayer() {
    return simpleLayer;
  }

  /**
   * Set the new Aviatrix3D viewport.
   * 
   * @param viewport the new Aviatrix3D viewport.
   */
  public synchronized void setViewport(Viewport viewport) {
    this.viewport = viewport;

    // With the renderer off, the viewport is set directly. Otherwise the flag makes
    // updateSceneGraph call dataChanged, and the viewport is set in the updateNodeDataChanges
    // callback.
    if (!isRendererEnabled()) {
      LOGGER.debug("renderer is not enabled, set viewport to layer:" + element.getName());
      simpleLayer.setViewport(viewport);
    } else {
      isNodeDataDirty = true;
    }

  }

  /**
   * Bounds changes are not handled by the layer.
   *
   * @param source the source that change the tree
   */
  public synchronized void updateNodeBoundsChanges(Object source) {
  }

  /**
   * Informs the layer that its data must be updated.
   *
   * @param source the source that change the data
   */
  public synchronized void updateNodeDataChanges(Object source) {
    LOGGER.debug("updateNodeDataChanges:" + source.toString());
    simpleLayer.setViewport(viewport);
  }

  /**
   * The application has shut down. If the nodes are not disposed of separately remove all
   * references.
   */
  @Override
  public synchronized void appShutdown() {
    LOGGER.debug("appShutdown:" + element.getName());
    simpleLayer = null;
  }

  /**
   * Check data changes.
   */
  @Override
  public synchronized void updateSceneGraph() {

    try {
      // The flag stays set until the layer is live, so a viewport set earlier is applied later.
      if (simpleLayer.isLive()) {
        if (isNodeDataDirty) {
          LOGGER.debug("call simpleLayer's dataChanged method");
          simpleLayer.dataChanged(this);
          isNodeDataDirty = false;
        }
      }
    } catch (Exception e) {
      LOGGER.error("Exception:", e);
    }
  }

  /**
   * Returns the type as a String identifier.
   * 
   * @return the type
   */
  @Override
  public String getType() {
    return "layer";
  }

  @Override
  public String toString() {
    return "InternalLayer; SubElement of element with path: " + element.getTreeElement().getElementPath();
  }
}
