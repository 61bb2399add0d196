/*
 * Declares how element factories report their element type, build an Element from a full path or
 * from a parent path plus a parameter, and expose a static value bundle collection.
 */
package com.melrelia.causetree.element.factory.api;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.ValueBundleCollection;

public interface ElementFactory {
  public ElementType getElementType();

  /**
   * Both build methods signal failure with the checked ElementFactoryException.
   */
  public Element buildElement(ElementPath parentElementPath, Object parameter)
      throws ElementFactoryException;

  public Element buildElement(ElementPath elementPath)
      throws ElementFactoryException;

  public ValueBundleCollection getStaticValueBundleCollection();
}
