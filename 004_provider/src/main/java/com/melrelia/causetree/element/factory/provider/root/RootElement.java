/*
 * Tracks whether the tree root is active and sends a root-active-event message with the new state
 * and a timestamp each time that state flips. The rootActive flag guards activating and
 * deactivating, so repeated calls in the same direction send nothing. The element also holds one
 * linked parent. When that parent is added or removed, the root's current children are added to or
 * removed from that parent's linked elements. The branch composing and decomposing hooks do
 * nothing.
 */
package com.melrelia.causetree.element.factory.provider.root;

import com.melrelia.causetree.element.api.BranchElement;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The root of the Element tree.
 *
 */
public class RootElement extends AElement implements BranchElement {

    private static final Logger LOGGER = LoggerFactory.getLogger(RootElement.class);

    /**
     * ROOT_ACTIVE_EVENT names the message definition looked up in fireRootActiveEvent, and
     * ACTIVE_NAME and TIME_NAME name the two values that message carries.
     */
    protected static final VName ROOT_ACTIVE_EVENT = buildValueName("root-active-event");
    protected static final VName ACTIVE_NAME = buildValueName("active");
    public static final VName TIME_NAME = buildValueName("time");

    /**
     * True from an activating call until the next deactivating call; it makes each transition fire
     * exactly one event.
     */
    private boolean rootActive;

    /**
     * Holds a single linked parent, set by addLinkedParent and cleared to null by
     * removeLinkedParent.
     */
    private Element linkedParent;

    public RootElement(ElementFactoryImpl elementFactory, ElementPath elementPath, ElementType elementType) {
        super(elementFactory, elementPath, elementType);
    }

    @Override
    protected boolean activating() {
        // Only the inactive-to-active transition fires; a second activating call in a row just
        // returns true.
        if (!rootActive) {
            rootActive = true;
            fireRootActiveEvent(true, System.currentTimeMillis());
        }
        return true;
    }

    @Override
    protected boolean deactivating() {
        // Only the active-to-inactive transition fires, mirroring activating.
        if (rootActive) {
            rootActive = false;
            fireRootActiveEvent(false, System.currentTimeMillis());
        }
        return false;
    }

    @Override
    public void branchComposing() {

    }

    @Override
    public void branchDecomposing() {

    }

    protected void sortElements(List<Element> observerElementList) {
        // Sorts in place into descending natural order of the elements, so elements that compare
        // as 1, 2, 3 end up as 3, 2, 1; the elements must be mutually comparable or
        // Collections.sort throws ClassCastException.
        Collections.sort(observerElementList, Collections.reverseOrder());
    }

    private void fireRootActiveEvent(boolean active, long time) {

        LOGGER.debug("fireRootActiveEvent, active:" + active);

        Map<VName, Serializable> valueMap = new HashMap<VName, Serializable>(3);
        // The definition comes from the value handler's message definition map under
        // ROOT_ACTIVE_EVENT; the bundle pairs it with the active flag and the time in
        // milliseconds.
        ValueDefinitionBundle valueDefinitionBundle = valueHandler.getMessageDefinitionMap().getValueDefinitionBundle(ROOT_ACTIVE_EVENT);

        valueMap.put(ACTIVE_NAME, active);
        valueMap.put(TIME_NAME, time);


        messageHandler.sendMessage(new ValueBundle(valueDefinitionBundle, valueMap));
    }

    public boolean isBranchActivated() {
        return rootActive;
    }

    @Override
    public void addLinkedParent(Element linkedParent) {
        LOGGER.debug("linked parent '{}' added to root element '{}'", linkedParent.getTreeElement().getElementPath(), getName());

        // The reference is stored before the children are pushed, so it is set even when the root
        // has no children yet.
        this.linkedParent = linkedParent;
        Collection<TreeElement> children = getTreeElement().getChildren();

        // If the root element already has children, we have to add them to this new parent
        if (children.size() > 0) {
            // Children that already exist are handed to the new parent here; with no children,
            // nothing is passed on.
            linkedParent.getTreeElement().addLinkedElements(children);
        }
    }

    @Override
    public void removeLinkedParent(Element linkedParent) {
        LOGGER.debug("linked parent removed '" + linkedParent.getTreeElement().getElementPath() + "'");
        this.linkedParent = null;
        Collection<TreeElement> children = getTreeElement().getChildren();

        // If the root element already has children, we have to remove them from this parent
        if (children.size() > 0) {
            // Children are removed from the parent passed in as the argument, not from the stored
            // field, which has already been cleared.
            linkedParent.getTreeElement().removeLinkedElements(children);
        }
    }

    public Element getLinkedParent() {
        return linkedParent;
    }

}
