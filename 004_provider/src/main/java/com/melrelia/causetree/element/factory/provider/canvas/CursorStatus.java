/*
 * Describes a cursor image by its pixel data, size and hot spot; every getter here returns null
 * data or zero.
 */
package com.melrelia.causetree.element.factory.provider.canvas;

import java.nio.IntBuffer;

public class CursorStatus {

   public IntBuffer getImagesData() {
      return null;
   }

   public int getWidth() {
      return 0;
   }

   public int getHeight() {
      return 0;
   }

   public int getXHotSpot() {
      return 0;
   }

   public int getYHotSpot() {
      return 0;
   }

}
