/*
 * Base class for formatters that turn one tree element into text. The constructor caches the tree
 * node and its element, and subclasses implement getAsString.
 */
package com.melrelia.causetree.element.factory.provider;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.valuebundle.core.ValueTypeException;

public abstract class AElementFormatter {
   final protected TreeElement treeElement;
   final protected Element element;

   public AElementFormatter(TreeElement treeElement) {
      this.treeElement = treeElement;
      this.element = treeElement.getElement();
   }

   abstract String getAsString() throws ValueTypeException;
}
