/*
 * Keeps an Aviatrix3D TransformGroup in step with a map of child NodeElements keyed by ElementPath
 * and with a stored Matrix4d. With the renderer disabled, adding or removing a child rebuilds the
 * group at once; otherwise changes only set isChildDirty or isTransformDirty. When the group is
 * live, updateSceneGraph requests one boundsChanged callback and moves each set is-flag to its
 * was-flag. updateNodeBoundsChanges then rebuilds the children and applies the matrix for the
 * was-flags that are set. The two flag pairs let new changes arrive while an earlier request waits
 * for its callback.
 */
package com.melrelia.causetree.element.factory.provider.branch3d;

import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.NodeElement;
import com.melrelia.causetree.element.factory.provider.geometry.ReferenceAxes;
import com.melrelia.common.utils.ElementPath;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import org.j3d.aviatrix3d.AlreadyParentedException;
import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.aviatrix3d.TransformGroup;
import org.j3d.maths.vector.Matrix4d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalTransformGroup extends InternalAviatrix3D {
    private static final Logger LOGGER = LoggerFactory.getLogger(InternalTransformGroup.class);

    private TransformGroup transformGroup;
    /**
     * The is-flags record changes not yet requested. The was-flags record changes already
     * requested through boundsChanged and waiting for updateNodeBoundsChanges.
     */
    private boolean isTransformDirty;
    private boolean isChildDirty;

    private boolean wasTransformDirty;
    private boolean wasChildDirty;

    private boolean isNodeDataDirty;

    /**
     * Its group is appended after the NodeElements on every rebuild, so it stays the last child.
     */
    private ReferenceAxes referenceAxes = new ReferenceAxes();

    /**
     * Keyed by the child's tree path, so adding a second NodeElement with an equal path replaces
     * the first. Each rebuild reassigns this field to a sorted ConcurrentSkipListMap.
     */
    protected Map<ElementPath, NodeElement> nodeElements = new ConcurrentHashMap<>();
    protected Matrix4d matrix;

    public InternalTransformGroup(Abstract3DElement parent) {
        super(parent);
        transformGroup = new TransformGroup();
        transformGroup.setUserData(new Abstract3DElement.UserData(parent.getElementType(),
                parent.getTreeElement().getElementPath()));
    }

    public InternalTransformGroup(Abstract3DElement parent, TransformGroup transformGroup) {
        super(parent);
        this.transformGroup = transformGroup;
        // A null group is kept as given; the constructor only logs it and skips the UserData tag.
        if (transformGroup == null) {
            LOGGER.error("constructor: transformGroup group is null");
            return;
        }
        transformGroup.setUserData(new Abstract3DElement.UserData(parent.getElementType(),
                parent.getTreeElement().getElementPath()));
    }

    public synchronized TransformGroup getTransformGroup() {
        return transformGroup;
    }

    public synchronized void setTransformGroup(TransformGroup transformGroup) {
        this.transformGroup = transformGroup;
    }

    public synchronized void addNodeElement(NodeElement nodeElement) {
        ElementPath ep = nodeElement.getTreeElement().getElementPath();
        nodeElements.put(ep, nodeElement);
        if (!isRendererEnabled()) {
            addNodeListToGroup();
        } else {
            isChildDirty = true;
        }
    }

    public synchronized void removeNodeElement(NodeElement nodeElement) {
        ElementPath ep = nodeElement.getTreeElement().getElementPath();
        nodeElements.remove(ep);
        if (!isRendererEnabled()) {
            addNodeListToGroup();
        } else {
            isChildDirty = true;
        }
    }

    public synchronized void updateNodeElement(NodeElement nodeElement) {
        ElementPath ep = nodeElement.getTreeElement().getElementPath();
        // Only a child already in the map marks the group dirty; unknown elements are ignored.
        if (nodeElements.containsKey(ep)) {
            isChildDirty = true;
        }
    }

    private void addNodeListToGroup() {
        // Rebuilds from scratch: every child is removed and re-added in sorted path order, so the
        // order in the group follows ElementPath ordering rather than insertion order.
        transformGroup.removeAllChildren();
        nodeElements = sortNodeElements(nodeElements);
        for (NodeElement ne : nodeElements.values()) {
            // Each child is added in its own try, so a node that fails to attach is logged and
            // skipped while the rest are still added.
            try {
                transformGroup.addChild(ne.getNode());
            } catch (AlreadyParentedException ex) {
                LOGGER.error("AlreadyParentedException: ", ex);
            } catch (InvalidWriteTimingException ex) {
                LOGGER.error("InvalidWriteTimingException: ", ex);
            } catch (Exception ex) {
                LOGGER.error("Exception: ", ex);
            }
        }
        transformGroup.addChild(referenceAxes.getGroup());

    }

    /**
     * Returns a new ConcurrentSkipListMap with the same entries. The merge function keeps the first
     * value if two keys collide.
     */
    public Map<ElementPath, NodeElement> sortNodeElements(Map<ElementPath, NodeElement> map) {
        // Map.Entry.comparingByKey needs ElementPath to be Comparable. The ConcurrentSkipListMap
        // also orders by that key, so iterating the result gives ascending paths.
        Map<ElementPath, NodeElement> sortedMap = map.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, ConcurrentSkipListMap::new));
        return sortedMap;
    }

    public synchronized Matrix4d getMatrix() {
        return matrix;
    }

    public synchronized void setMatrix(Matrix4d matrix) {
        // A null matrix is replaced by a fresh Matrix4d, so the later setTransform call gets a
        // non-null value.
        if (matrix == null) {
            matrix = new Matrix4d();
        }
        this.matrix = matrix;
        isTransformDirty = true;
    }

    public synchronized void updateNodeBoundsChanges(Object arg0) {
        // Runs inside the bounds-change callback that updateSceneGraph requested, where Aviatrix3D
        // accepts writes to the live group. Children are rebuilt before the transform is applied.
        if (wasChildDirty) {
            addNodeListToGroup();
            wasChildDirty = false;
        }
        if (wasTransformDirty) {
            transformGroup.setTransform(matrix);
            wasTransformDirty = false;
        }
    }

    public synchronized void updateNodeDataChanges(Object arg0) {
        // nothing here
    }

    @Override
    public synchronized void appShutdown() {
        transformGroup = null;
    }

    @Override
    public synchronized void updateSceneGraph() {
        try {
            if (transformGroup.isLive()) {
                // One boundsChanged request covers both kinds of change. For example, setMatrix
                // and addNodeElement between two updates set both is-flags; one callback follows,
                // and it both rebuilds the children and applies the matrix.
                if (isTransformDirty || isChildDirty) {
                    transformGroup.boundsChanged(this);
                    if (isTransformDirty) {
                        isTransformDirty = false;
                        wasTransformDirty = true;
                    }
                    if (isChildDirty) {
                        isChildDirty = false;
                        wasChildDirty = true;
                    }
                }
                if (isNodeDataDirty) {
                    transformGroup.dataChanged(this);
                    isNodeDataDirty = false;
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Exception:", ex);
        }

    }

    public synchronized int getNodeCount() {
        return nodeElements.size();
    }

    @Override
    public String getType() {
        return "transformer";
    }

    @Override
    public String toString() {
        return new StringBuilder().append("InternalTransformGroup; SubElement of element with path: ")
                .append(element.getTreeElement().getElementPath()).toString();
    }

}
