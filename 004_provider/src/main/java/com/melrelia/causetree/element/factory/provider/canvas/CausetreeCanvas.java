package com.melrelia.causetree.element.factory.provider.canvas;

import com.jogamp.newt.opengl.GLWindow;
import com.melrelia.causetree.element.factory.provider.canvas.navigation.MouseStatus;
import com.melrelia.common.utils.Pair;

import org.j3d.aviatrix3d.pipeline.graphics.GraphicsOutputDevice;
import org.j3d.aviatrix3d.pipeline.graphics.GraphicsResizeListener;

/**
 * Window and render surface used by CanvasElement, also notified of graphics resizes.
 */
public interface CausetreeCanvas extends GraphicsResizeListener {

   /**
    * CanvasElement calls initiateCanvas, then setWindowSizeAndLocation, then initCanvasSurface.
    */
   public void initiateCanvas();

   public void initCanvasSurface();

   /**
    * The returned value becomes the element's activation result.
    */
   public boolean activating();

   public boolean deactivating();

   public GraphicsOutputDevice getSurface();

   public boolean isEnabled();

   /**
    * sets the window size and location
    * 
    * @param fullScreen
    *            true if window should changed to fullscreen
    * @param dimension
    *            window dimension
    * @return Pair of boolean(fullscreen success) and Integer[](dimension)
    */
   public Pair<Boolean, Integer[]> setWindowSizeAndLocation(boolean fullScreen, Integer[] dimension);

   public GLWindow getWindowObject();

   public void setMouseStatus(MouseStatus mouseStatus);

   /**
    * destroys the canvas
    */
   public void destroy();
}
