/*
 * Holds the elements of one cause tree in an ElementTable and drives their life cycle, with the
 * root always looked up at table entry 0. Elements go in below a parent ElementPath through
 * ElementTableHelper, and a non-root element can only be added once a root exists. composeTree
 * configures and composes every element, setActive switches a branch on or off, and decomposeTree
 * undoes composition. shutdownTree runs deactivation and then decomposition, in that order.
 * Composition steps lock each TreeElement they touch, and setActive locks the top element of its
 * branch.
 */
package com.melrelia.causetree.element.tree.provider;

import com.melrelia.causetree.element.api.ActivationException;
import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.BranchElement;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.MessageConnection;
import com.melrelia.causetree.element.api.TreeConnection;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeMetaData;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.ConfigHandler;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeImpl implements Tree {

    private final static Logger LOGGER = LoggerFactory.getLogger(TreeImpl.class);

    /**
     * When true, shutdownTree ends the whole JVM with System.exit(0) after decomposing the tree.
     */
    private boolean isProjectRootTree;
    /**
     * Position of this tree, expected to fit in a short; larger values only log an error and are
     * stored unchanged.
     */
    private int index;
    /**
     * Owns every element of this tree; it starts empty, so the tree has no root until a root-type
     * element is added.
     */
    private ElementTable elementTable;

    /**
     * Stays null until setTreeMetaData is called; TreeServiceImpl.saveTemplateTree reads it to
     * resolve relative file names.
     */
    private TreeMetaData treeMetaData;

    public TreeImpl(boolean isProjectRootTree, int index) {
        this.isProjectRootTree = isProjectRootTree;
        // The check only logs, so an index of 40000 is still kept as 40000.
        if (index > Short.MAX_VALUE) {
            LOGGER.error("index to large!");
        }
        this.index = index;
        this.elementTable = new ElementTable();
    }

    @Override
    public TreeElement getRootTreeElement() throws ElementTableException {
        return elementTable.getElement(0);
    }

    @Override
    public boolean isRootActivated() throws ElementTableException {
        TreeElement treeElement = getRootTreeElement();
        if (treeElement == null) {
            LOGGER.error("root element is null");
            throw new NullPointerException("root element is null");
        }
        Element element = treeElement.getElement();
        // Only root-type elements are cast to BranchElement; any other element at entry 0 reports
        // false instead of failing the cast.
        if (element.getElementType().isRootType()) {
            return ((BranchElement) element).isBranchActivated();
        }
        return false;
    }

    @Override
    public void setRootTreeElement(TreeElement rootElement) throws ElementTableException {
        // Only one root is allowed per tree, so a second call fails instead of replacing the
        // first.
        if (getRootTreeElement() != null) {
            LOGGER.error("tree has already a root element");
            throw new ElementTableException("tree has already a root element");
        }
        // The root is registered under an empty ElementPath, meaning it has no parent.
        addTreeElement(new ElementPath(), rootElement);
    }

    @Override
    public void shutdownTree() throws ActivationException, ElementTableException {
        if (getRootTreeElement() == null) {
            LOGGER.error("root element is null");
            throw new ActivationException("root element is null");
        }
        LOGGER.info("shutdown '" + getRootTreeElement().getName() + "' tree START");
        // Deactivation runs before decomposition, so every element is switched off before its
        // composition is undone.
        setActive(getRootTreeElement(), false);
        decomposeTree();

        LOGGER.info("shutdown '" + getRootTreeElement().getName() + "' tree DONE");
        if (isProjectRootTree) {
            // For the project root tree this terminates the JVM, so nothing after shutdownTree
            // runs in that case.
            System.exit(0);
        }
    }

    @Override
    public TreeElement getTreeElement(int elementIndex) throws ElementTableException {
        return elementTable.getElement(elementIndex);
    }

    @Override
    public TreeElement getTreeElement(ElementPath elementPath) throws ElementTableException {
        if (elementPath == null) {
            throw new NullPointerException("element path is null");
        }
        return elementTable.getElement(elementPath);
    }

    @Override
    public boolean hasTreeElement(ElementPath elementPath) {
        if (elementPath == null) {
            throw new NullPointerException("element path is null");
        }
        return elementTable.containsElement(elementPath);
    }

    @Override
    public boolean addTreeElement(ElementPath parentElementPath, TreeElement treeElement) throws ElementTableException {
        // A null parent path is rejected even for a root; roots must pass an empty ElementPath, as
        // setRootTreeElement does.
        if (parentElementPath == null) {
            throw new NullPointerException("element path is null and element is not a root element");
        }
        // Root-type elements skip the root check so that the very first element can be put into an
        // empty table.
        if (!treeElement.getElement().getElementType().isRootType()) {
            if (getRootTreeElement() == null) {
                throw new NullPointerException("cannot add element if root element is still null");
            }
        }

        if (ElementTableHelper.addElement(elementTable, parentElementPath, treeElement)) {
            return true;
        }
        return false;
    }

    @Override
    public TreeElement removeTreeElement(ElementPath elementPath) throws ElementTableException {
        if (getRootTreeElement() == null) {
            LOGGER.error("root element is null");
            throw new NullPointerException("root element is null");
        }

        if (elementPath == null) {
            throw new NullPointerException("element path is null");
        }

        return this.elementTable.removeElement(elementPath);
    }

    @Override
    public boolean moveTreeElement(ElementPath sourceElementPath, ElementPath destParentElementPath) throws ElementTableException {
        if (sourceElementPath == null) {
            throw new NullPointerException("source element path is null");
        }
        if (destParentElementPath == null) {
            throw new NullPointerException("destination parent element path is null");
        }

        // The element is taken out first and its parent path rewritten before it is reinserted, so
        // it ends up stored under the destination parent.
        TreeElement treeElement = this.elementTable.removeElement(sourceElementPath);
        treeElement.setParentElementPath(destParentElementPath);
        if (ElementTableHelper.addElement(elementTable, destParentElementPath, treeElement)) {
            return true;
        }
        return false;
    }

    @Override
    public void composeTree() {
        LOGGER.debug("compose tree");
        List<TreeElement> elementList = this.elementTable.getElementList();
        // Orders elements by the reverse of TreeElement's natural ordering, the opposite of the
        // order setActive uses.
        Collections.sort(elementList, Collections.reverseOrder());
        for (TreeElement treeElement : elementList) {
            // Each element is locked while it is configured and composed; a
            // BranchCompositionException is logged and the loop goes on, so one failing element
            // does not stop the rest.
            synchronized (treeElement) {
                try {
                    Element element = treeElement.getElement();
                    // The static values from the element's ConfigHandler are applied before
                    // branchComposing, so composition already sees its configuration.
                    ConfigHandler valueHandler = element.getConfigHandler();
                    ValueBundleCollection valueBundleCollection = valueHandler.getStaticValueBundleCollection();
                    element.setConfigValues(valueBundleCollection);
                    LOGGER.debug("branch composing element: " + treeElement.getElementPath());
                    element.branchComposing();
                } catch (BranchCompositionException ex) {
                    LOGGER.error("BranchCompositionException:", ex);
                }
            }
        }
    }

    @Override
    public void decomposeTree() {
        LOGGER.debug("decompose tree");
        List<TreeElement> elementList = this.elementTable.getElementList();
        // Uses the same reverse order as composeTree; failures are logged per element and the
        // remaining elements are still decomposed.
        Collections.sort(elementList, Collections.reverseOrder());
        for (TreeElement treeElement : elementList) {
            synchronized (treeElement) {
                try {
                    treeElement.getElement().branchDecomposing();
                } catch (BranchCompositionException ex) {
                    LOGGER.error("BranchCompositionException:", ex);
                }
            }
        }
    }

    @Override
    public List<TreeElement> getTreeElementList() throws ElementTableException {
        // A null branch selects the root, and true includes the root itself, which yields every
        // element of the tree.
        return getBranchTreeElementList(null, true);
    }

    @Override
    public List<TreeElement> getBranchTreeElementList(TreeElement branchElement, boolean withItSelf) throws ElementTableException {
        if (branchElement == null) {
            // Falls back to the root so that callers can ask for the whole tree without looking up
            // the root first.
            branchElement = getRootTreeElement();
        }
        return this.elementTable.getElementList(branchElement, withItSelf);
    }

    @Override
    public void changeBranchBlocks(List<TreeConnection> childConnections, int oldIndex, int newIndex) {
        if (childConnections == null) {
            throw new NullPointerException("child connections list is null");
        }
        ElementTableHelper.changeBranchBlocks(this.elementTable, childConnections, oldIndex, newIndex);
    }

    @Override
    public void setActive(boolean active) throws ActivationException, ElementTableException {
        // Starts from the root; with no root set, the null check in the overload below throws.
        setActive(getRootTreeElement(), active);
    }

    @Override
    public void setActive(TreeElement branchElement, boolean active) throws ActivationException, ElementTableException {
        if (branchElement == null) {
            throw new NullPointerException("branch element is null");
        }
        // Holds the branch element's lock for the whole walk and switches the elements in
        // TreeElement's natural order, the reverse of composeTree.
        synchronized (branchElement) {
            List<TreeElement> branch = this.elementTable.getElementList(branchElement, true);
            Collections.sort(branch);
            for (TreeElement treeElement : branch) {
                treeElement.getElement().setActive(active);
            }
        }
    }

    @Override
    public ElementPath changeElementPath(TreeElement treeElement, EName eName) {
        if (treeElement == null) {
            throw new NullPointerException("element is null");
        }
        if (eName == null) {
            throw new NullPointerException("name is null");
        }
        // The root's path cannot be renamed here, so null is returned instead of a new path.
        if (treeElement.isRoot()) {
            LOGGER.error("element is root!");
            return null;
        }
        // Renames the element and rewrites the paths of its whole branch, after which the element
        // reports its new path.
        ElementTableHelper.changeElementPathesInBranch(elementTable, treeElement, eName);
        return treeElement.getElementPath();
    }

    @Override
    public List<TreeConnection> getTreeConnections() throws ElementTableException {
        List<TreeConnection> treeConnections = new ArrayList<>();
        // Collects the parent connections of the root and of every element below it.
        List<TreeElement> elementList = getBranchTreeElementList(getRootTreeElement(), true);
        for (TreeElement element : elementList) {
            treeConnections.addAll(element.getParentConnections());
        }
        return treeConnections;
    }

    @Override
    public List<MessageConnection> getMessageConnections() throws ElementTableException {
        List<MessageConnection> messageConnections = new ArrayList<>();
        // Collects the receiver connections of the root and of every element below it.
        List<TreeElement> elementList = getBranchTreeElementList(getRootTreeElement(), true);
        for (TreeElement element : elementList) {
            messageConnections.addAll(element.getReceiverConnections());
        }
        return messageConnections;
    }

    @Override
    public boolean branchContainsNameDoublet(TreeElement branchElement) {
        return elementTable.hasSameNameInBranch(branchElement);
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public List<TreeElement> getTreeElementsByType(String namespace, String name) {
        List<TreeElement> list = new ArrayList<>();
        // Scans the full table; both namespace and name must match exactly, and a null argument
        // never matches because equals(null) is false.
        for (TreeElement treeElement : this.elementTable.getElementList()) {
            ElementType elementType = treeElement.getElement().getElementType();
            if (elementType.getNamespace().equals(namespace) && elementType.getName().equals(name)) {
                list.add(treeElement);
            }
        }
        return list;
    }

    @Override
    public void setTreeMetaData(TreeMetaData projectMetaData) {
        this.treeMetaData = projectMetaData;
    }

    @Override
    public TreeMetaData getTreeMetaData() {
        return this.treeMetaData;
    }

}
