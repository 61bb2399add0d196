package com.melrelia.causetree.element.factory.provider.branch3d;

import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.NodeElement;
import com.melrelia.causetree.element.factory.provider.group3d.Group3DElement;
import com.melrelia.causetree.element.factory.provider.picker.PickRequestWrapper;
import com.melrelia.common.utils.ElementPath;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.j3d.aviatrix3d.AlreadyParentedException;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.aviatrix3d.Node;
import org.j3d.aviatrix3d.picking.InvalidPickTimingException;
import org.j3d.aviatrix3d.picking.NotPickableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements an Aviatrix3D Group.
 */
public class InternalGroup extends InternalAviatrix3D {

    private static final Logger LOGGER = LoggerFactory.getLogger(InternalGroup.class);

    /**
     * Set to null by appShutdown. updateSceneGraph checks for null before using it.
     */
    private Group group;

    // requested pick requests to execute
    private List<PickRequestWrapper> pickRequestList;

    /**
     * Flag for updating the bounds of the group.
     */
    public boolean isNodeBoundsDirty;

    /**
     * Flag for updating the data of the group.
     */
    public boolean isNodeDataDirty;

    /**
     * Map of the NodeElements inside the Group.
     */
    protected Map<ElementPath, NodeElement> nodeElements = new ConcurrentHashMap<>();

    /**
     * Added after all node elements, so it is the last child. Only updateNodeBoundsChanges adds it
     * back after a rebuild.
     */
    private Node specialNode;

    /**
     * Constructor of {@code InternalGroup} with a {@code Abstract3DElement} as its parent and the
     * Aviatrix3D elements are created. <br>
     * Use the element to create the Aviatrix3D element parts.
     * 
     * @param element the Abstract3DElement
     */
    public InternalGroup(Abstract3DElement element) {
        super(element);
        group = new Group();
        // The user data carries the owning element's type and path, so the scene graph node can be
        // traced back to its element.
        group.setUserData(new Abstract3DElement.UserData(element.getElementType(), element.getTreeElement().getElementPath()));

        pickRequestList = new CopyOnWriteArrayList<>();
    }

    /**
     * Constructor of {@code InternalGroup} with a {@code Abstract3DElement} as its parent and a
     * {@code Aviatrix3D Group}. <br>
     * Use the element to create the Aviatrix3D element parts.
     * 
     * @param element the Abstract3DElement
     * @param group the Aviatrix3D group
     */
    public InternalGroup(Abstract3DElement element, Group group) {
        super(element);
        this.group = group;

        // With a null group the method returns early and pickRequestList stays null. checkPicking
        // tolerates the null list.
        if (group == null) {
            LOGGER.error("constructor: group is null");
            return;
        }
        group.setUserData(new Abstract3DElement.UserData(element.getElementType(), element.getTreeElement().getElementPath()));

        pickRequestList = new CopyOnWriteArrayList<>();
    }

    /**
     * Return the wrapped Aviatrix3D group. <br>
     * This is a convenience method to provide the Aviatrix3D group and not part of any interface.
     * 
     * @return the wrapped group
     */
    public synchronized Group getGroup() {
        return group;
    }

    /**
     * Set the new Aviatrix3D group.
     * 
     * @param group the new Aviatrix3D group.
     */
    public synchronized void setGroup(Group group) {
        this.group = group;
    }

    /**
     * Add a node of the Aviatrix3D scene to the simple scene. <br>
     * The Aviatrix3D elements are added in random order and so must now explicitly placed in
     * renderer order.<br>
     * First nodeElements in this list are rendered like they are added to the group.
     *
     * @param nodeElement the nodeElement
     */
    public synchronized void addNodeElement(NodeElement nodeElement) {
        ElementPath elementPath = nodeElement.getTreeElement().getElementPath();
        // The map is keyed by path, so adding the same path again replaces the entry and each node
        // occurs at most once.
        nodeElements.put(elementPath, nodeElement);

        // With the renderer off, children are rebuilt at once. With it running, the flag makes
        // updateSceneGraph call boundsChanged, and Aviatrix3D then calls updateNodeBoundsChanges
        // when writes are allowed.
        if (!isRendererEnabled()) {
            LOGGER.debug("renderer is not enabled, add nodes to group:" + element.getName());
            addNodeListToGroup();
        } else {
            isNodeBoundsDirty = true;
        }
    }

    /**
     * Remove a NodeElement of the Aviatrix3D scene from the simple scene.
     * 
     * @param nodeElement the nodeElement
     */
    public synchronized void removeNodeElement(NodeElement nodeElement) {
        ElementPath elementPath = nodeElement.getTreeElement().getElementPath();
        nodeElements.remove(elementPath);

        // Same deferral as for adding. The rebuild leaves out the removed node.
        if (!isRendererEnabled()) {
            LOGGER.debug("renderer is not enabled, add nodes to group:" + element.getName());
            addNodeListToGroup();
        } else {
            isNodeBoundsDirty = true;
        }
    }

    /**
     * Informs the internal group that a nodeElement is updated.
     *
     * @param nodeElement the updated nodeElement
     */
    public void updateNodeElement(NodeElement nodeElement) {
        ElementPath elementPath = nodeElement.getTreeElement().getElementPath();
        LOGGER.debug("updateNodeElement()");
        // Only nodes held by this group mark it dirty.
        if (nodeElements.containsKey(elementPath)) {
            isNodeBoundsDirty = true;
        }
    }

    /**
     * Add all Aviatrix3D scene nodes to the simple scene if any nodeElement is added or removed.
     *
     * @param source the source that change the tree
     */
    public synchronized void updateNodeBoundsChanges(Object source) {
        LOGGER.debug("updateNodeBoundsChanges:" + source.toString());
        addNodeListToGroup();

        // check if special Node was placed
        if (specialNode != null) {
            LOGGER.debug("add special node:" + specialNode.toString());
            group.addChild(specialNode);
        }
    }

    private synchronized void addNodeListToGroup() {
        // Children are rebuilt from scratch in path order, so the child order depends on the paths
        // and not on the order of adding.
        group.removeAllChildren();

        // Replaces the initial hash map with a sorted skip list map. Entries put later keep the
        // path order as well.
        nodeElements = sortNodeElements(nodeElements);

        for (NodeElement nodeElement : nodeElements.values()) {
            LOGGER.debug(
                    "add node '" + nodeElement.getTreeElement().getElementPath() + "' to group ':" + element.getTreeElement().getElementPath() + "'");
            try {
                // A node still attached elsewhere throws AlreadyParentedException. It is logged
                // and skipped, and the remaining nodes are still added.
                group.addChild(nodeElement.getNode());
            } catch (AlreadyParentedException ex) {
                LOGGER.error("AlreadyParentedException: ", ex);
            } catch (InvalidWriteTimingException ex) {
                LOGGER.error("InvalidWriteTimingException: ", ex);
            } catch (Exception ex) {
                LOGGER.error("Exception: ", ex);
            }
        }
    }

    /**
     * Sort the NodeElements in a Map.
     * 
     * @param map unsorted Map<Key, Value>
     * @return map sorted by key
     */
    public Map<ElementPath, NodeElement> sortNodeElements(Map<ElementPath, NodeElement> map) {
        // The result is a ConcurrentSkipListMap ordered by the keys' natural order. The merge
        // function keeps the first value, though keys taken from a map are unique.
        Map<ElementPath, NodeElement> result = map.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, () -> new ConcurrentSkipListMap<>()));

        return result;
    }

    /**
     * Informs the group that its data must be updated.
     *
     * @param source the source that change the data
     */
    public synchronized void updateNodeDataChanges(Object source) {
        LOGGER.debug("updateNodeDataChanges:" + source.toString());
    }

    /**
     * The application has shut down. If the nodes are not disposed of separately remove all
     * references.
     */
    @Override
    public synchronized void appShutdown() {
        LOGGER.debug("appShutdown:" + element.getName());
        group = null;
    }

    /**
     * Checks if the bounds or data have changed and processes the pick requests of 3D groups.
     */
    @Override
    public synchronized void updateSceneGraph() {

        try {
            // Only live groups are written to. When a group is not live the flags stay set, so the
            // change is applied on a later frame.
            if (group != null && group.isLive()) {
                if (isNodeBoundsDirty) {
                    LOGGER.debug("call group '" + element.getName() + "' boundsChanged method");
                    // The flag is cleared only after the call returns. If boundsChanged throws, it
                    // is retried on the next frame.
                    group.boundsChanged(this);

                    isNodeBoundsDirty = false;
                }

                if (isNodeDataDirty) {
                    LOGGER.debug("call group '" + element.getName() + "' dataChanged method");
                    group.dataChanged(this);

                    isNodeDataDirty = false;
                }

                // Only groups owned by a Group3DElement run pick requests.
                if (element instanceof Group3DElement) {
                    checkPicking();
                }

            } else {
                LOGGER.debug("no updateSceneGraph of group ':" + element.getName() + "', because it is not live");
            }

        } catch (InvalidWriteTimingException ex) {
            LOGGER.warn("InvalidWriteTimingException");
        } catch (Exception ex) {
            LOGGER.error("Exception:", ex);
        }
    }

    /**
     * Executes all requested pick requests that still have frames left or run endlessly.
     */
    private void checkPicking() {
        if (pickRequestList == null || pickRequestList.size() == 0) {
            return;
        }

        try {
            // The list is copy-on-write, so the loop iterates a snapshot and adds or removes
            // during it do not disturb the loop.
            for (PickRequestWrapper pickRequest : pickRequestList) {

                int frames = pickRequest.getFrames();

                // A frame count of -1 means endless. Zero or any other negative value is skipped
                // but stays in the list.
                if (frames > 0 || frames == -1) {
                    group.pickSingle(pickRequest.getPickRequest());

                    pickRequest.checkPickRequest();

                    LOGGER.debug("picking with picker:\n" + pickRequest.getPickRequestAsString());
                }
            }
        } catch (NotPickableException ex) {
            LOGGER.error("NotPickableException:", ex);
        } catch (InvalidPickTimingException ex) {
            LOGGER.warn("InvalidPickTimingException");
        } catch (ConcurrentModificationException ex) {
            LOGGER.error("ConcurrentModificationException:", ex);
        }

    }

    /**
     * Return the number of nodes in this group.
     * 
     * @return the number of nodes
     */
    public synchronized int getNodeCount() {
        return nodeElements.size();
    }

    /**
     * Adds a special node to the group. <br>
     * This node renders something above all NodeElements of the group.<br>
     * Only one special node can be placed.
     * 
     * @param specialNode the node
     */
    public synchronized void addSecialNode(Node specialNode) {
        LOGGER.debug("set specialNode:" + specialNode.toString());
        // Replaces any earlier special node. It is placed at the next bounds update.
        this.specialNode = specialNode;
        isNodeBoundsDirty = true;
    }

    /**
     * Returns the type as a String identifier.
     * 
     * @return the type
     */
    @Override
    public String getType() {
        return "group3d";
    }

    /**
     * Adds a pick request to any element.
     *
     * @param pickRequest the pick request that should be add
     */
    public void addPickRequest(PickRequestWrapper pickRequest) {
        pickRequestList.add(pickRequest);
    }

    /**
     * Removes a pick request from a element.
     *
     * @param pickRequest the pick request that should be removed
     */
    public void removePickRequest(PickRequestWrapper pickRequest) {
        pickRequestList.remove(pickRequest);
    }

    @Override
    public String toString() {
        return "InternalGroup; SubElement of element with path: " + element.getTreeElement().getElementPath();
    }

}
