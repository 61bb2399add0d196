/*
 * Wraps an Aviatrix3D Shape3D node as a tree element and feeds it the appearance and geometry of
 * linked child elements. Children enter the two lists through childAdded or addLinkedElements.
 * updateAppearanceElement and updateGeometryElement then take an object only from an element
 * already in its list. With the renderer off, the shape is changed at once. Otherwise a dirty flag
 * is raised, and updateSceneGraph asks the live shape for a bounds or data callback, in which
 * updateNodeBoundsChanges applies the stored geometry and updateNodeDataChanges the stored
 * appearance.
 */
package com.melrelia.causetree.element.factory.provider.shape3d;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.NodeElement;
import com.melrelia.causetree.element.factory.provider.appearance.AppearanceElement;
import com.melrelia.causetree.element.factory.provider.geometry.IGeometryElement;
import com.melrelia.common.utils.ElementPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.j3d.aviatrix3d.Appearance;
import org.j3d.aviatrix3d.Geometry;
import org.j3d.aviatrix3d.InvalidListenerSetTimingException;
import org.j3d.aviatrix3d.Node;
import org.j3d.aviatrix3d.NodeUpdateListener;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.j3d.aviatrix3d.Shape3D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements NodeUpdateListener so the shape can call back into this element when a requested
 * bounds or data change may be applied.
 */
public class Shape3DElement extends Abstract3DElement implements NodeElement, NodeUpdateListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(Shape3DElement.class);

    protected Shape3D shape;
    /**
     * Last appearance taken from a listed appearance element; with the renderer on it waits here
     * until the data callback sets it on the shape.
     */
    protected Appearance appearance;
    /**
     * Last geometry taken from a listed geometry element; with the renderer on it waits here until
     * the bounds callback sets it on the shape.
     */
    protected Geometry geometry;

    /**
     * Only elements in this list may supply geometry through updateGeometryElement.
     */
    private List<IGeometryElement> geometryElementList;
    private List<AppearanceElement> appearanceElementList;

    /**
     * Passes a null object on, so initShape3D creates a new empty Shape3D.
     */
    public Shape3DElement(final ElementFactoryImpl elementFactory, final ElementPath path, final ElementType type) {
        super(elementFactory, path, type, null);
        initShape3D(null);
    }

    public Shape3DElement(final ElementFactoryImpl elementFactory, final ElementPath path, final ElementType type,
            final Object obj) {
        super(elementFactory, path, type, obj);
        initShape3D(obj);
    }

    /**
     * A Shape3D argument is reused as the wrapped node; null or any other object leads to a new
     * empty Shape3D.
     */
    private void initShape3D(final Object obj) {
        if ((obj != null) && (obj instanceof Shape3D)) {
            setShape((Shape3D) obj);
        } else {
            setShape(new Shape3D());
        }

        // The lists are created right after the shape is set, so they exist before any child can
        // be added.
        geometryElementList = new ArrayList<>(1);
        appearanceElementList = new ArrayList<>(1);
    }

    @Override
    public synchronized void childAdded(final Element element) {
        // The appearance check runs first, and an element of neither kind is ignored; the contains
        // checks keep one entry per element when it is added again.
        if (element instanceof AppearanceElement) {
            if (!appearanceElementList.contains((AppearanceElement) element)) {
                appearanceElementList.add((AppearanceElement) element);
            }
        } else if (element instanceof IGeometryElement) {
            if (!geometryElementList.contains((IGeometryElement) element)) {
                geometryElementList.add((IGeometryElement) element);
            }
        }
    }

    @Override
    public synchronized void childRemoved(final Element element) {
        if (element instanceof AppearanceElement) {
            // List.remove drops only the first equal entry; an absent or unrelated element leaves
            // both lists unchanged.
            appearanceElementList.remove((AppearanceElement) element);
        } else if (element instanceof IGeometryElement) {
            geometryElementList.remove((IGeometryElement) element);
        }
    }

    @Override
    public synchronized void addLinkedElements(final Collection<Element> elements) {
        LOGGER.debug("addLinkedElements()");

        // Unlike childAdded, elements are appended without a contains check, so the same element
        // can be listed twice and removeLinkedElements then drops one occurrence per call.
        for (final Element element : elements) {
            if (element instanceof AppearanceElement) {
                appearanceElementList.add((AppearanceElement) element);
            } else if (element instanceof IGeometryElement) {
                geometryElementList.add((IGeometryElement) element);
            }
        }
    }

    @Override
    public synchronized void removeLinkedElements(final Collection<Element> elements) {
        LOGGER.debug("removeLinkedElements()");

        for (final Element element : elements) {
            if (element instanceof AppearanceElement) {
                appearanceElementList.remove((AppearanceElement) element);
            } else if (element instanceof IGeometryElement) {
                geometryElementList.remove((IGeometryElement) element);
            }
        }
    }

    @Override
    public void addLinkedParent(final Element element) {
        // do nothing
    }

    @Override
    public void removeLinkedParent(final Element element) {
        // do nothing
    }

    @Override
    public synchronized void branchComposing() throws BranchCompositionException {
        super.branchComposing();
    }

    @Override
    public synchronized void branchDecomposing() throws BranchCompositionException {
        super.branchDecomposing();
    }

    public synchronized void updateAppearanceElement(final AppearanceElement appearanceElement) {
        LOGGER.debug(new StringBuilder().append("update appearance element '")
                .append(appearanceElement.getTreeElement().getElementPath())
                .append("' at shape3d element '")
                .append(treeElement.getElementPath())
                .append("'").toString());

        // An unlisted appearance element leaves the shape untouched; the listed elements are
        // logged by path and hash so they can be compared with the rejected one.
        if (appearanceElementList.contains(appearanceElement)) {
            LOGGER.debug("set appearance at shape3D");

            appearance = appearanceElement.getAppearance();

            // With the renderer on, the shape is not changed here; the raised flag makes
            // updateSceneGraph request a data callback, in which updateNodeDataChanges sets the
            // stored appearance.
            if (!isRendererEnabled()) {
                shape.setAppearance(appearance);
            } else {
                isNodeDataDirty = true;
            }
        } else {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn(new StringBuilder().append("appearance element is not in list; hash '")
                        .append(appearanceElement.hashCode()).append("':").toString());

                for (final AppearanceElement ae : appearanceElementList) {
                    LOGGER.warn(new StringBuilder().append(" #-> appearance element in list '")
                            .append(ae.getTreeElement().getElementPath()).append("' hash '").append(ae.hashCode())
                            .append("'").toString());
                }
            }
        }
    }

    public synchronized void updateGeometryElement(final IGeometryElement geometryElement) {
        LOGGER.debug(new StringBuilder().append("updateGeometryElement() geometry element '")
                .append(geometryElement.getName()).append("' at appearance element '")
                .append(getName()).append("'").toString());

        // An unlisted geometry element is ignored without a warning, unlike the appearance case.
        if (geometryElementList.contains(geometryElement)) {
            LOGGER.debug("set geometry at shape3D");

            geometry = geometryElement.getGeometry();

            if (!isRendererEnabled()) {
                shape.setGeometry(geometry);
            } else {
                // geometry is applied in the bounds changed callback
                isNodeBoundsDirty = true;
            }
        }
    }

    @Override
    protected synchronized boolean activating() {
        LOGGER.debug(new StringBuilder().append("activating():").append(getName()).toString());

        // Both flags are raised so the next updateSceneGraph on a live shape requests both
        // callbacks and reapplies the stored geometry and appearance.
        isNodeBoundsDirty = true;
        isNodeDataDirty = true;
        return true;
    }

    @Override
    protected synchronized boolean deactivating() {
        LOGGER.debug(new StringBuilder().append("deactivating():").append(getName()).toString());

        // Deactivation raises the same flags, so both callbacks are requested again on the next
        // update.
        isNodeBoundsDirty = true;
        isNodeDataDirty = true;

        return false;
    }

    @Override
    public synchronized SceneGraphObject getSceneGraphObject() {
        return shape;
    }

    @Override
    public synchronized void setSceneGraphObject(final SceneGraphObject object) {
        // Objects that are not Shape3D are ignored, so the base class object and the shape field
        // keep pointing to the same node.
        if (object instanceof Shape3D) {
            super.setSceneGraphObject(object);
            shape = (Shape3D) object;
        }
    }

    @Override
    public synchronized Node getNode() {
        return shape;
    }

    public synchronized void setNode(final Node node) {
        if (node instanceof Shape3D) {
            // Same rule as setSceneGraphObject: only a Shape3D replaces the wrapped node.
            super.setSceneGraphObject(node);
            shape = (Shape3D) node;
        }
    }

    public synchronized Shape3D getShape() {
        return shape;
    }

    public synchronized void setShape(final Shape3D shape) {
        // Registers the shape with the base class before storing it; a null shape is passed on as
        // is.
        super.setSceneGraphObject(shape);
        this.shape = shape;
    }

    public synchronized void updateNodeBoundsChanges(final Object arg0) {
        LOGGER.debug(new StringBuilder().append("updateNodeBoundsChanges:").append(getName()).toString());

        // Runs as the callback requested by boundsChanged; it sets whatever geometry was stored
        // last, which is null if no geometry element has been applied yet.
        shape.setGeometry(geometry);
    }

    public synchronized void updateNodeDataChanges(final Object arg0) {
        LOGGER.debug(new StringBuilder().append("updateNodeDataChanges:").append(getName()).toString());

        // Runs as the callback requested by dataChanged; it sets the stored appearance, which is
        // null if none has been applied yet.
        shape.setAppearance(appearance);
    }

    @Override
    public synchronized void appShutdown() {
        // After shutdown, each updateSceneGraph call only logs a warning and returns.
        shape = null;
    }

    @Override
    public synchronized void updateSceneGraph() {
        if (shape == null) {
            LOGGER.warn("shape is null");
            return;
        }

        try {
            // Callbacks are requested only while the shape is live; when it is not, both flags
            // stay set so a later call retries.
            if (shape.isLive()) {
                if (isNodeBoundsDirty) {
                    LOGGER.debug("call shape's boundsChanged method");
                    // The flag is cleared only after the request returns; if boundsChanged throws,
                    // the flag stays set and the data request is skipped for this call.
                    shape.boundsChanged(this);
                    isNodeBoundsDirty = false;
                }
                if (isNodeDataDirty) {
                    LOGGER.debug("call shape's dataChanged method");
                    shape.dataChanged(this);
                    isNodeDataDirty = false;
                }
            } else {
                LOGGER.warn(new StringBuilder().append("no shape update, because it is not live at shape3d element '")
                        .append(treeElement.getElementPath()).append("'").toString());
            }
        } catch (final InvalidListenerSetTimingException ex) {
            // Timing and other errors from the scene graph are logged and not rethrown, so the
            // caller continues.
            LOGGER.error("InvalidListenerSetTimingException:", ex);
        } catch (final Exception ex) {
            LOGGER.error("Exception:", ex);
        }

    }

}
