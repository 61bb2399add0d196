/*
 * Checked exception for failures while building elements, carrying a message and optionally the
 * underlying cause.
 */
package com.melrelia.causetree.element.factory.api;

public class ElementFactoryException extends Exception {

  private static final long serialVersionUID = -304356214471123295L;

  public ElementFactoryException(String message) {
    super(message);
  }

  public ElementFactoryException(String message, Throwable cause) {
    super(message, cause);
  }

}
