/*
 * Holds the lighting settings of an Aviatrix3D Viewpoint (headlight, its directional type, global
 * ambient lighting and colour) and pushes them to the viewpoint through a data-change callback.
 * Each setter stores its value and sets isNodeDataDirty. Once the viewpoint is live,
 * updateSceneGraph requests dataChanged or boundsChanged for the flags that are set, and
 * updateNodeDataChanges copies the stored values in. Setters and callbacks synchronize on this
 * object.
 */
package com.melrelia.causetree.element.factory.provider.branch3d;

import com.melrelia.causetree.element.factory.provider.Abstract3DElement;

import org.j3d.aviatrix3d.Viewpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalViewpoint extends InternalAviatrix3D {
    private static final Logger LOGGER = LoggerFactory.getLogger(InternalViewpoint.class);

    /**
     * Used when no colour has been given and when setGlobalAmbientColor receives null.
     */
    private static final float[] DEFAULT_GLOBAL_AMBIENT_COLOR = { 1.0f, 1.0f, 1.0f };

    private Viewpoint viewpoint;

    /**
     * Public and not set within this class. When true, updateSceneGraph requests a bounds callback
     * for the live viewpoint, and the handler here only logs.
     */
    public boolean isNodeBoundsDirty;

    /**
     * Set by every setter and cleared by updateSceneGraph after dataChanged returns.
     */
    public boolean isNodeDataDirty;

    private boolean directional;
    private boolean headlight;
    private boolean globalAmbientLighting;
    private float[] globalAmbientColor;

    public InternalViewpoint(Abstract3DElement parent) {
        super(parent);
        globalAmbientColor = DEFAULT_GLOBAL_AMBIENT_COLOR;
        viewpoint = new Viewpoint();
        viewpoint.setUserData(new Abstract3DElement.UserData(parent.getElementType(),
                parent.getTreeElement().getElementPath()));
    }

    /**
     * Unsynchronized, unlike the other accessors, and returns null after appShutdown.
     */
    public Viewpoint getViewpoint() {
        return viewpoint;
    }

    public synchronized boolean isDirectional() {
        return directional;
    }

    public synchronized void setDirectional(boolean directional) {
        this.directional = directional;
        isNodeDataDirty = true;
    }

    public synchronized boolean isHeadlight() {
        return headlight;
    }

    public synchronized void setHeadlight(boolean headlight) {
        this.headlight = headlight;
        isNodeDataDirty = true;
    }

    public synchronized boolean isGlobalAmbientLighting() {
        return globalAmbientLighting;
    }

    public synchronized void setGlobalAmbientLighting(boolean globalAmbientLighting) {
        this.globalAmbientLighting = globalAmbientLighting;
        isNodeDataDirty = true;
    }

    public synchronized float[] getGlobalAmbientColor() {
        // Returns a copy, so callers cannot change the stored colour through the result.
        return globalAmbientColor.clone();
    }

    public synchronized void setGlobalAmbientColor(float[] globalAmbientColor) {
        if (globalAmbientColor == null) {
            this.globalAmbientColor = DEFAULT_GLOBAL_AMBIENT_COLOR;
        } else {
            // The argument is copied, so later changes to the caller's array do not alter the
            // stored colour.
            this.globalAmbientColor = globalAmbientColor.clone();
        }
        isNodeDataDirty = true;
    }

    public synchronized void updateNodeBoundsChanges(Object arg0) {
        LOGGER.debug(new StringBuilder().append("updateNodeBoundsChanges:").append(arg0.toString()).toString());
    }

    /**
     * Aviatrix3D data callback: each flag is written only when it differs from the Viewpoint's
     * current state; the ambient colour is written whenever global ambient lighting is on.
     */
    public synchronized void updateNodeDataChanges(Object arg0) {
        LOGGER.debug(new StringBuilder().append("updateNodeDataChanges:").append(arg0.toString()).toString());
        // Example: after setHeadlight(true) on a viewpoint whose headlight is off, the values
        // differ and setHeadlightEnabled(true) runs. Repeating the callback with the same values
        // writes no flag again.
        if (viewpoint.isHeadlightEnabled() != this.headlight) {
            viewpoint.setHeadlightEnabled(this.headlight);
        }
        if (viewpoint.isDirectionalLight() != this.directional) {
            viewpoint.setHeadlightType(this.directional);
        }
        if (viewpoint.isGlobalAmbientLightEnabled() != this.globalAmbientLighting) {
            viewpoint.setGlobalAmbientLightEnabled(this.globalAmbientLighting);
        }
        // The colour is written on every callback while global ambient lighting is on, and not
        // while it is off. A colour set while lighting is off therefore reaches the viewpoint when
        // lighting is next turned on.
        if (globalAmbientLighting) {
            LOGGER.debug("set viewpoint globalAmbientColor");
            viewpoint.setGlobalAmbientColor(globalAmbientColor);
        }
    }

    @Override
    public synchronized void appShutdown() {
        LOGGER.debug(new StringBuilder().append("appShutdown:").append(element.getName()).toString());
        viewpoint = null;
    }

    @Override
    public synchronized void updateSceneGraph() {
        try {

            if (viewpoint.isLive()) {
                if (isNodeBoundsDirty) {
                    LOGGER.debug(
                            new StringBuilder().append("call viewpoint ':").append(element.getName()).append("' boundsChanged method")
                                    .toString());
                    viewpoint.boundsChanged(this);
                    isNodeBoundsDirty = false;
                }
                if (isNodeDataDirty) {
                    LOGGER.debug(
                            new StringBuilder().append("call viewpoint ':").append(element.getName()).append("' dataChanged method")
                                    .toString());
                    viewpoint.dataChanged(this);
                    // If dataChanged throws, the catch logs it and the flag stays set for the next
                    // call.
                    isNodeDataDirty = false;
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Exception:", ex);
        }

    }

    @Override
    public String getType() {
        return "viewpoint";
    }

    @Override
    public String toString() {
        return new StringBuilder().append("InternalViewport; SubElement of element with path: ")
                .append(element.getTreeElement().getElementPath()).toString();
    }
}
