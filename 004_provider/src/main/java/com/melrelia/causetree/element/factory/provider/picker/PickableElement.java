/*
 * Implemented by elements that can draw a border once they are picked.
 */
package com.melrelia.causetree.element.factory.provider.picker;

public interface PickableElement {
    void showBorder();
}
