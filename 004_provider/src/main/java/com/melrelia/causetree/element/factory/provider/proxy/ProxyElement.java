/*
 * Links a proxy's tree parent to other elements in the tree, found by element path. Paths arrive
 * through setConfigValue under the PROXY bundle and are kept in a list. On branchComposing,
 * buildLinkedElementSet resolves each path through getTree into the map. It then adds the resolved
 * elements to the parent's linked elements and registers the parent as their linked parent.
 * branchDecomposing undoes both directions and empties the map. addLinkedElementPath and
 * removeLinkedElementPath change the path list at runtime and rebuild, reading the tree parent
 * whenever any element is resolved.
 */
package com.melrelia.causetree.element.factory.provider.proxy;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyElement extends AElement {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyElement.class);
    public static final VName  PROXY      = AElement.buildValueName("proxy");
    // linked elements of the proxy, keyed by their element path
    private Map<ElementPath, Element> linkedElementMap = new HashMap<>(3);
    /**
     * Paths in the order they were given; duplicates are kept, because both setConfigValue and
     * addLinkedElementPath append without checking.
     */
    private ArrayList<ElementPath> elementPathList = new ArrayList<>(3);

    public ProxyElement(ElementFactoryImpl factory, ElementPath elementPath,
            ElementType elementType) {
        super(factory, elementPath, elementType);
        this.elementPathList = new ArrayList<>();
    }

    @Override
    protected boolean setConfigValue(VName bundleName, VName name, Serializable newValue) {
        // Only an ElementPath array under bundle PROXY and name ELEMENT_PATH is handled. Its paths
        // are appended to the existing ones, not substituted for them. Any other value under that
        // name is logged and yields false, as does every other bundle and name pair.
        if (bundleName.equals(PROXY)) {
            if (name.equals(ELEMENT_PATH)) {
                if (newValue != null && newValue instanceof ElementPath[]) {
                    ElementPath[] elementPathArray = (ElementPath[]) newValue;
                    for (ElementPath elementPath : elementPathArray) {
                        this.elementPathList.add(elementPath);
                    }
                    return true;
                } else {
                    LOGGER.error("wrong " + ELEMENT_PATH + " data");
                }                
            }
        }
        return false;
    }

    @Override
    public void branchComposing() {
        buildLinkedElementSet();
    }

    @Override
    public void branchDecomposing() {
        // check for linked elements
        if (linkedElementMap != null && !linkedElementMap.isEmpty()) {
            // The parent receives the linked elements as a new list. Each element then drops the
            // parent, and clearing the map lets a later branchComposing link them again.
            getTreeElement().getParent().getElement()
                    .removeLinkedElements(getElementList(linkedElementMap.values()));
            for (Element element : linkedElementMap.values()) {
                element.removeLinkedParent(getTreeElement().getParent().getElement());
            }
            linkedElementMap.clear();
        }
    }

    protected void buildLinkedElementSet() {
        // check the tree for the linked elements
        LOGGER.debug("proxy:'" + getName() + "' will connected to:");
        // With no configured paths nothing is resolved and no link is made.
        if (!elementPathList.isEmpty()) {
            Element iElement;
            for (ElementPath elementPath : elementPathList) {
                iElement = null;
                try {
                    // A lookup that throws ElementTableException is logged and treated as
                    // unresolved, so one bad path does not stop the remaining paths.
                    iElement = getTree(elementPath).getTreeElement(elementPath).getElement();
                } catch (ElementTableException ex) {
                    LOGGER.error("ElementTableException", ex);
                }
                if (iElement != null) {
                    // A path already in the map is skipped, so repeated rebuilds keep one entry
                    // per path.
                    if (!linkedElementMap.containsKey(elementPath)) {
                        LOGGER.debug("# add linked element '" + iElement.getName() + "'");
                        linkedElementMap.put(elementPath, iElement);
                    }
                } else {
                    // no element found at element path - ignored
                    LOGGER.warn("# no element found at element link:" + elementPath.toString());
                }
            }
            if (!linkedElementMap.isEmpty()) {
                // Every element in the map is passed again, including ones linked by an earlier
                // build. Each rebuild therefore re-announces all links to the parent, not only new
                // ones.
                getTreeElement().getParent().getElement()
                        .addLinkedElements(getElementList(linkedElementMap.values()));
                for (Element element : linkedElementMap.values()) {
                    element.addLinkedParent(getTreeElement().getParent().getElement());
                }
            }
        }
    }

    public void addLinkedElementPath(ElementPath elementPath) {
        // ArrayList.add returns true for every element, so each call rebuilds.
        if (elementPathList.add(elementPath)) {
            buildLinkedElementSet();
        }
    }

    public void removeLinkedElementPath(ElementPath elementPath) {
        if (elementPathList.remove(elementPath)) {
            // The list can hold duplicates, so one removal may leave the same path behind.
            // Example: list [a, a], remove a gives [a]; contains is true, nothing is taken from
            // the map and the link stays.
            Element removed = elementPathList.contains(elementPath) ? null
                    : linkedElementMap.remove(elementPath);
            if (removed != null) {
                Element parent = getTreeElement().getParent().getElement();
                parent.removeLinkedElements(getElementList(Collections.singletonList(removed)));
                removed.removeLinkedParent(parent);
            }
            // The rebuild re-announces the remaining links to the parent.
            buildLinkedElementSet();
        }
    }

    /**
     * Copies the values into a list sized to the collection, since the parent's add and remove
     * methods take a List.
     */
    private List<Element> getElementList(Collection<Element> collection) {
        List<Element> elementList = new ArrayList<>(collection.size());
        for (Element element : collection) {
            elementList.add(element);
        }
        return elementList;
    }
}
