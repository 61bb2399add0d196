/*
 * Adapts a NEWT GLWindow into an aviatrix3d BaseSurface: the window becomes the base class's
 * canvas and sends its GL callbacks to this surface, which renders through a
 * StandardRenderingProcessor, while an AWT wrapper of the window is exposed as the surface object.
 */
package com.melrelia.causetree.element.factory.provider.canvas;

import com.jogamp.nativewindow.WindowClosingProtocol;
import com.jogamp.newt.awt.NewtCanvasAWT;
import com.jogamp.newt.opengl.GLWindow;

import org.j3d.aviatrix3d.output.graphics.BaseSurface;
import org.j3d.aviatrix3d.output.graphics.StandardRenderingProcessor;

public class NewtCanvasSurface extends BaseSurface {
    private NewtCanvasAWT newtCanvasAWT;

    public NewtCanvasSurface(GLWindow window) {
        super(null);
        // Showing the window here is undone by NewtCanvas.initCanvasSurface.
        window.setVisible(true);
        super.canvas = window;
        newtCanvasAWT = new NewtCanvasAWT(window);
        newtCanvasAWT.setDefaultCloseOperation(WindowClosingProtocol.WindowClosingMode.DISPOSE_ON_CLOSE);

        // Standard rendering processor at the moment.
        canvasRenderer = new StandardRenderingProcessor(this);
        canvasRenderer.setOwnerBuffer(canvasDescriptor);
        super.canvas.addGLEventListener(this);

        super.initBasicDataStructures();
    }

    public Object getSurfaceObject() {
        return newtCanvasAWT;
    }

}
