/*
 * Wraps an Aviatrix3D SimpleViewport, attaches a SimpleScene to it and resizes it through a
 * ViewportResizeManager. setScene writes at once when the renderer is disabled and otherwise marks
 * isNodeDataDirty; setDimension stores the bounds and marks them resized. While the viewport is
 * live, updateSceneGraph sends pending resizes and requests the data callback in which
 * updateNodeDataChanges attaches the stored scene.
 */
package com.melrelia.causetree.element.factory.provider.branch3d;

import com.melrelia.causetree.element.factory.provider.Abstract3DElement;

import java.util.Arrays;

import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.aviatrix3d.SimpleScene;
import org.j3d.aviatrix3d.SimpleViewport;
import org.j3d.renderer.aviatrix3d.pipeline.ViewportResizeManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalViewport extends InternalAviatrix3D {
    private static final Logger LOGGER = LoggerFactory.getLogger(InternalViewport.class);

    /**
     * Public field, and null after appShutdown.
     */
    public SimpleViewport simpleViewport = new SimpleViewport();

    public boolean isNodeDataDirty;

    private SimpleScene scene;

    private ViewportResizeManager viewportResizeManager;

    // viewport bounds as x, y, width, height
    private boolean dimensionResized;
    private int[] dimension;

    public InternalViewport(Abstract3DElement parent) {
        super(parent);

        simpleViewport.setUserData(new Abstract3DElement.UserData(parent.getElementType(),
                parent.getTreeElement().getElementPath()));
        // Registering simpleViewport lets graphicsDeviceResized and sendResizeUpdates in
        // updateSceneGraph reach this viewport.
        viewportResizeManager = new ViewportResizeManager();
        viewportResizeManager.addManagedViewport(simpleViewport);
    }

    public synchronized void setScene(SimpleScene scene) {
        this.scene = scene;
        if (!isRendererEnabled()) {
            LOGGER.debug(new StringBuilder().append("renderer is not enabled, set scene to viewport:").append(element.getName())
                    .toString());
            simpleViewport.setScene(scene);
        } else {
            isNodeDataDirty = true;
        }
    }

    public synchronized void setDimension(int[] dimension) {
        LOGGER.debug(new StringBuilder().append("setDimension:").append(Arrays.toString(dimension)).toString());
        // Needs a non-null array of at least four entries, read as x, y, width and height. The
        // array is copied, so later edits to the caller's array have no effect.
        this.dimension = dimension.clone();
        dimensionResized = true;
    }

    public synchronized void updateNodeBoundsChanges(Object arg0) {
        LOGGER.debug(new StringBuilder().append("updateNodeBoundsChanges:").append(element.getName()).toString());
    }

    public synchronized void updateNodeDataChanges(Object arg0) {
        LOGGER.debug(new StringBuilder().append("updateNodeDataChanges:").append(element.getName()).toString());
        // The stored scene is set whenever it differs from the one the viewport holds.
        if (simpleViewport.getScene() != this.scene) {
            simpleViewport.setScene(this.scene);
        }

    }

    @Override
    public synchronized void appShutdown() {
        LOGGER.debug(new StringBuilder().append("appShutdown:").append(element.getName()).toString());
        simpleViewport = null;
    }

    @Override
    public synchronized void updateSceneGraph() {
        try {
            if (simpleViewport.isLive()) {
                if (dimensionResized) {
                    LOGGER.debug(new StringBuilder().append("call internal viewport of element:'").append(element.getName())
                            .append("' graphicsDeviceResized method, dmension:").append(Arrays.toString(dimension)).toString());
                    // Example: after setDimension({0, 0, 800, 600}), the manager is told of an 800
                    // by 600 area at the origin, and sendResizeUpdates passes it on to the managed
                    // viewport.
                    viewportResizeManager.graphicsDeviceResized(dimension[0], dimension[1], dimension[2], dimension[3]);
                    viewportResizeManager.sendResizeUpdates();
                    // Cleared only after both calls return; if either throws, the flag stays set
                    // and the resize is retried on the next call.
                    dimensionResized = false;
                }
                if (isNodeDataDirty) {
                    LOGGER.debug("call simpleViewport's dataChanged method");
                    simpleViewport.dataChanged(this);
                    isNodeDataDirty = false;
                }
            }
        } catch (InvalidWriteTimingException ex) {
            // A write-timing failure is logged as a warning without the stack trace, and the flag
            // of the step that threw remains set.
            LOGGER.warn(new StringBuilder().append("InvalidWriteTimingException:").append(ex.getMessage()).toString());
        } catch (Exception ex) {
            LOGGER.error("Exception:", ex);
        }

    }

    @Override
    public String getType() {
        return "viewport";
    }

}
