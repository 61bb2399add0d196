/*
 * A single shared cache, implemented as an enum singleton, that maps each element type to its
 * value bundle collection. Adding a collection for an existing type replaces the old one, and
 * unknown types return null.
 */
package com.melrelia.causetree.element.factory.provider;

import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.util.HashMap;
import java.util.Map;

public enum ElementConfigCache {
   INSTANCE;
   
   Map<ElementType, ValueBundleCollection> cache = new HashMap<>();
   
   public void addValueBundleCollection(ElementType elementType, ValueBundleCollection valueBundleCollection){
      cache.put(elementType, valueBundleCollection);
   }
   
   public ValueBundleCollection getValueBundleCollection(ElementType elementType){
      return cache.get(elementType);
   }
}
