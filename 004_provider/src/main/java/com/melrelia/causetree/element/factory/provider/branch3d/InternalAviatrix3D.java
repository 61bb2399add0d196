package com.melrelia.causetree.element.factory.provider.branch3d;

import com.melrelia.causetree.element.factory.provider.Abstract3DElement;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.NodeUpdateListener;

/**
 * A base class to control the procedure of the aviatrix application update method. <br>
 * It is besides used to define the functionality of its sub classes.
 */
public abstract class InternalAviatrix3D implements NodeUpdateListener, ApplicationUpdateObserver {

  /**
   * The wrapped element of this internal class. <br>
   * Therefore it is able to call methods of the element from this class.
   */
  protected Abstract3DElement element;

  /**
   * Constructor of {@code InternalAviatrix3D} with a {@code Abstract3DElement} element. <br>
   * Use the element to create the Aviatrix3D element parts.
   * 
   * @param element the Abstract3DElement
   */
  public InternalAviatrix3D(Abstract3DElement element) {
    // Subclasses are both node update listeners and per-frame application update observers. The
    // element is kept to reach its renderer state and render element.
    this.element = element;
  }

  /**
   * Is the Aviatrix3D renderer enabled. Convenience method.
   * 
   * @return {@code true} if Aviatrix3D renderer is enabled, otherwise {@code false}
   */
  public boolean isRendererEnabled() {
    // Subclasses use this to choose between changing the scene graph at once and setting a dirty
    // flag for the next update cycle.
    return element.isRendererEnabled();
  }

  /**
   * Activate the Aviatrix3D renderer.
   */
  public void activateRender() {
    // Delegates to the element's render element, so it acts on that renderer as a whole.
    element.getRenderElement().activateRender();
  }

  /**
   * Deactivate the Aviatrix3D renderer.
   */
  public void deactivateRender() {
    element.getRenderElement().deactivateRender();
  }

  /**
   * Return the embedding element.
   * 
   * @return the embedding element
   */
  public Abstract3DElement getElement() {
    return element;
  }

  /**
   * Return the type as a String identifier.
   * 
   * @return the type
   */
  public abstract String getType();

}
