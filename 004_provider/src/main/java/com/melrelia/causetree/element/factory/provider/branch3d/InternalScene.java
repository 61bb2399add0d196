/*
 * Wraps an Aviatrix3D SimpleScene for one 3D element and controls when its viewpoint, background
 * and root group are written. When isRendererEnabled() is false, each setter writes straight into
 * the scene. Otherwise setViewpoint and setBackground write between deactivateRender and
 * activateRender, while setRenderedGeometry only stores the group and sets isNodeDataDirty.
 * updateSceneGraph then asks the live scene for a data-change callback, and updateNodeDataChanges
 * writes the stored group inside that callback. The public operations synchronize on this object,
 * so the flag, the stored group and the scene are seen together.
 */
package com.melrelia.causetree.element.factory.provider.branch3d;

import com.melrelia.causetree.element.factory.provider.Abstract3DElement;

import org.j3d.aviatrix3d.Background;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.aviatrix3d.SimpleScene;
import org.j3d.aviatrix3d.ViewEnvironment;
import org.j3d.aviatrix3d.Viewpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalScene extends InternalAviatrix3D {
    private static final Logger LOGGER = LoggerFactory.getLogger(InternalScene.class);

    /**
     * Carries UserData built from the parent's element type and tree path, and is set to null by
     * appShutdown.
     */
    private SimpleScene simpleScene = new SimpleScene();

    /**
     * Set by setRenderedGeometry while the renderer is enabled, and cleared by updateSceneGraph
     * only after dataChanged returns. Being public, it can also be read or set from outside
     * without the lock.
     */
    public boolean isNodeDataDirty;

    /**
     * Last group passed to setRenderedGeometry and the value updateNodeDataChanges writes. A
     * second call before the callback replaces the first, so only the newest group reaches the
     * scene.
     */
    private Group renderedGeometry;

    public InternalScene(Abstract3DElement parent) {
        super(parent);

        simpleScene.setUserData(new Abstract3DElement.UserData(parent.getElementType(),
                parent.getTreeElement().getElementPath()));
    }

    public synchronized SimpleScene getSimpleScene() {
        return simpleScene;
    }

    public synchronized ViewEnvironment getViewEnvironment() {
        return simpleScene.getViewEnvironment();
    }


    public synchronized void setViewpoint(Viewpoint viewpoint) {
        if (!isRendererEnabled()) {
            LOGGER.debug(new StringBuilder().append("renderer is not enabled, set viewpoint to scene:")
                    .append(element.getName()).toString());
            simpleScene.setActiveView(viewpoint);
        } else {
            deactivateRender();
            LOGGER.debug(new StringBuilder().append("set viewpoint to scene:").append(element.getName()).toString());
            simpleScene.setActiveView(viewpoint);
            activateRender();
        }
    }

    public synchronized void setBackground(Background background) {
        if (!isRendererEnabled()) {
            LOGGER.debug(new StringBuilder().append("renderer is not enabled, set background to scene:")
                    .append(element.getName()).toString());
            simpleScene.setActiveBackground(background);
        } else {
            deactivateRender();
            LOGGER.debug(new StringBuilder().append("set background to scene:").append(element.getName()).toString());
            simpleScene.setActiveBackground(background);
            activateRender();
        }

    }

    public synchronized void setRenderedGeometry(Group group) {

        // Stored first in both branches, so the deferred callback has the current group.
        this.renderedGeometry = group;

        if (!isRendererEnabled()) {
            LOGGER.debug(new StringBuilder().append("renderer is not enabled, ")
                    .append("set geometry (root group) to scene:").append(element.getName()).toString());
            simpleScene.setRenderedGeometry(group);
        } else {
            // If the scene is not live yet, this flag stays set across updateSceneGraph calls
            // until the scene becomes live.
            isNodeDataDirty = true;
        }
    }

    public synchronized void updateNodeBoundsChanges(Object arg0) {
        LOGGER.debug(new StringBuilder().append("updateNodeBoundsChanges:").append(element.getName()).toString());
    }

    public synchronized void updateNodeDataChanges(Object arg0) {
        try {
            LOGGER.debug(new StringBuilder().append("updateNodeDataChanges:").append(element.getName()).toString());

            LOGGER.debug(new StringBuilder().append("setRenderedGeometry:").append(this.renderedGeometry).toString());
            // This write happens inside the data-change callback that the scene requested, where
            // Aviatrix3D accepts changes to a live node. An InvalidWriteTimingException is only
            // logged, and the group is not retried.
            this.simpleScene.setRenderedGeometry(this.renderedGeometry);
        } catch (InvalidWriteTimingException ex) {
            LOGGER.error("InvalidWriteTimingException:", ex);
        }

    }

    @Override
    public synchronized void appShutdown() {
        LOGGER.debug(new StringBuilder().append("appShutdown:").append(element.getName()).toString());
        simpleScene = null;
    }

    @Override
    public synchronized void updateSceneGraph() {
        try {
            if (simpleScene.isLive()) {
                if (isNodeDataDirty) {
                    LOGGER.debug("call simpleScene dataChanged method");

                    simpleScene.dataChanged(this);
                    // Cleared after dataChanged returns; if dataChanged throws, the catch below
                    // logs it and the flag stays set, so the next call tries again.
                    isNodeDataDirty = false;
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Exception:", ex);
        }
    }

    @Override
    public String getType() {
        return "scene";
    }
}
