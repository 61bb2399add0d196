/*
 * Holds one element's place in the tree: its parent path, its index, its tree links to parents and
 * children, and its message connections to senders and receivers, all kept in concurrent sorted
 * sets. Tree connection changes are applied on whichever end this instance is, found by identity
 * comparison. Each change is forwarded to the wrapped element's callbacks. The element path is
 * derived from the parent path plus the element name, and the parent is looked up through the
 * element's tree by that path. The index orders tree elements and is reset to -1 when the parent
 * path is cleared.
 */
package com.melrelia.causetree.element.factory.provider;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.MessageConnection;
import com.melrelia.causetree.element.api.TreeConnection;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueTypeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeElementImpl implements TreeElement {
	private final static Logger LOGGER = LoggerFactory.getLogger(TreeElementImpl.class);

	private Element element;
	/**
	 * Skip-list sets use the connections' natural ordering, so compareTo decides both iteration
	 * order and which entries count as duplicates.
	 */
	private ConcurrentSkipListSet<TreeConnection> toParentConnections = new ConcurrentSkipListSet<>();
    private ConcurrentSkipListSet<TreeConnection> toChildConnections = new ConcurrentSkipListSet<>();
	/**
	 * Message connections are ordered and deduplicated by their compareTo, not by equals.
	 */
	private ConcurrentSkipListSet<MessageConnection> fromSenderConnections = new ConcurrentSkipListSet<>();
	private ConcurrentSkipListSet<MessageConnection> toReceiverConnections = new ConcurrentSkipListSet<>();
	private int index = -1; 	// 0 = root element, -1 = no index
	private ElementPath parentElementPath;

    public TreeElementImpl(ElementPath parentElementPath, Element element) {
        this.element = element;
        this.parentElementPath = parentElementPath;
    }

	@Override
    public int getIndex() {
        return index;
    }

    /**
     * Values above Short.MAX_VALUE (32767) are logged but still stored. Returns the previous
     * index; example: the first setIndex(5) returns -1. The hook runs after the new value is
     * stored.
     */
    public int setIndex(int index) {
        if(index > Short.MAX_VALUE) {
			LOGGER.error("to much elements");
		}
        int oldIndex = this.index;
        this.index = index;
        indexChanged(oldIndex, index);
        return oldIndex;
    }

    public void indexChanged(int oldIndex, int newIndex) {
        LOGGER.debug("indexChanged()");
    }

    @Override
	public EName getName() {
        return element.getName();
    }

	@Override
	public ElementPath getElementPath() {
		// Null while the element has no parent path; otherwise the parent path with this element's
		// name appended.
		ElementPath elementPath = null;
		if(parentElementPath != null) {
			elementPath = parentElementPath.getElementPathWithAddedName(element.getName());
		}
		return elementPath;
	}

	public Collection<TreeConnection> getParentConnections() {
		// A read-only view over the live set, so later additions and removals show through it.
		return Collections.unmodifiableCollection(toParentConnections);
	}

	public Collection<TreeConnection> getChildConnections() {
		return Collections.unmodifiableCollection(toChildConnections);
	}

	public final TreeElement getParent() {
		// Requires the element to be an AElement, otherwise the cast throws ClassCastException. A
		// lookup failure is logged and null is returned.
		AElement aElement = (AElement) element;
		Tree tree = aElement.getTree();
		TreeElement parent = null;

		try {
			parent = tree.getTreeElement(parentElementPath);
		} catch (ElementTableException ex) {
			LOGGER.error("ElementTableException by get parent of element '" + getElementPath() + "'!", ex);
		}
		return parent;
	}

	public boolean hasChilds() {
		boolean childExist;
		if (toChildConnections.size() > 0) {
			childExist = true;
		} else {
			childExist = false;
		}
		return childExist;
	}

	/**
	 * Builds a snapshot in set order, so unlike getChildConnections it does not reflect later
	 * changes.
	 */
	public Collection<TreeElement> getChildren() {
		List<TreeElement> children = new ArrayList<>();
		for (TreeConnection connection : toChildConnections) {
			children.add(connection.getChild());
		}
		return Collections.unmodifiableCollection(children);
    }

	public Collection<TreeElement> getParents() {
		List<TreeElement> parents = new ArrayList<>();
		for (TreeConnection connection : toParentConnections) {
			parents.add(connection.getParent());
		}
		return Collections.unmodifiableCollection(parents);
	}

	/**
	 * Decides which end this instance is by reference identity with the connection's parent and
	 * child. A connection touching neither end is ignored. The element callback fires only when
	 * the connection is actually added.
	 */
	public void addTreeConnection(TreeConnection treeConnection) {
		TreeElement child = treeConnection.getChild();
		TreeElement parent = treeConnection.getParent();

		if (parent == this) {

			//add treeElement to child elements
			if (toChildConnections.contains(treeConnection)) {
				return;
			}

			LOGGER.debug("add a child element to this parent:" + this.getName());
			toChildConnections.add(treeConnection);
			element.childAdded(child.getElement());

		} else if (child == this) {

			//add treeElement to parent elements
			if (toParentConnections.size() > 0 || toParentConnections.contains(treeConnection)) {
				return;
			}

			LOGGER.debug("add a parent element to this child:" + this.getName());
			toParentConnections.add(treeConnection);
			element.parentAdded(parent.getElement());

		}
	}

	/**
	 * The element callback runs whether or not the set held the connection.
	 */
	public void removeTreeConnection(TreeConnection treeConnection) {
		TreeElement child = treeConnection.getChild();
		TreeElement parent = treeConnection.getParent();

		if (parent == this) {
			// remove from child connections
			LOGGER.debug("remove a child element from this parent:" + this.getName());
			toChildConnections.remove(treeConnection);
			element.childRemoved(child.getElement());
        } else if (child == this) {
			// remove from parent connections
			LOGGER.debug("remove a parent element from this child:" + this.getName());
			toParentConnections.remove(treeConnection);
			element.parentRemoved(treeConnection.getParent().getElement());

			// Here child is this instance, so this tests whether it has any parent left; it only
			// logs.
			if (child.getParentConnections().size() == 0) {
				LOGGER.debug("element '" + child.getName() + "' has current no parent");
			}
		}
	}

	public ElementPath getParentElementPath() {
		return parentElementPath;
	}

	public void setParentElementPath(ElementPath parentElementPath) {

		this.parentElementPath = parentElementPath;

		// Clearing the parent path detaches the element and resets its index to -1; a non-null
		// path leaves the index unchanged.
		if(parentElementPath == null) {
			index = -1;
		}
	}

	@Override
	public Collection<MessageConnection> getReceiverConnections() {
		return Collections.unmodifiableCollection(toReceiverConnections);
	}

	@Override
	public Collection<MessageConnection> getSenderConnections() {
		return Collections.unmodifiableCollection(fromSenderConnections);
	}

	/**
	 * Orders by index alone, lower first; example: index 2 against index 5 gives -1. Different
	 * elements with equal indexes, such as two unindexed ones at -1, compare as 0.
	 */
	@Override
	public int compareTo(TreeElement treeElement) {
		int result = 0;
		if(treeElement.getIndex() > this.index) {
			result = -1;
		} else if (treeElement.getIndex() < this.index) {
			result = 1;
		}

		return result;
	}

	/**
	 * These forwarders only notify the element and leave the connection sets untouched. Combining
	 * one with addTreeConnection or removeTreeConnection for the same change notifies the element
	 * twice.
	 */
	public void childAdded(TreeElement child) {
		LOGGER.debug("childAdded()");
		element.childAdded(child.getElement());
	}

	public void childRemoved(TreeElement child) {
		LOGGER.debug("childRemoved()");
		element.childRemoved(child.getElement());
	}

	public void parentAdded(TreeElement parent) {
		LOGGER.debug("parentAdded()");
		element.parentAdded(parent.getElement());
	}

	public void parentRemoved(TreeElement parent) {
		LOGGER.debug("parentRemoved()");
		element.parentRemoved(parent.getElement());
	}

	@Override
	public void addLinkedElements(Collection<TreeElement> linkedTreeElementList) {
		LOGGER.debug("addLinkedElements()");
		element.addLinkedElements(getElements(linkedTreeElementList));
	}

	@Override
	public void removeLinkedElements(Collection<TreeElement> linkedTreeElementList) {
		LOGGER.debug("removeLinkedElements()");
		element.removeLinkedElements(getElements(linkedTreeElementList));
	}

	public void addLinkedParent(TreeElement linkedParent) {
		LOGGER.debug("addLinkedParent()");
		element.addLinkedParent(linkedParent.getElement());
	}

    public void removeLinkedParent(TreeElement linkedParent) {
		LOGGER.debug("removeLinkedParent()");
		element.removeLinkedParent(linkedParent.getElement());
	}

	@Override
	public Element getElement() {
		return element;
	}

	@Override
	public boolean isRoot() {
		// Root is decided by index 0 alone, not by the absence of parent connections.
		if(index == 0) {
			return true;
		} else {
			return false;
		}
	}

	public void addMessageConnections(Collection<MessageConnection> messageConnections) {
		Iterator<MessageConnection> iterator = messageConnections.iterator();
		while(iterator.hasNext()) {
			addMessageConnection(iterator.next());
		}
	}

	@Override
	public void addMessageConnection(MessageConnection connection) {
		for(VName messageName : connection.getActivatedMessages()) {
			ElementType elementType = element.getElementType();
			if(elementType.getOutgoings().contains(messageName.toString()) || elementType.getRequests().contains(messageName.toString())) {
				toReceiverConnections.add(connection.copy());
			}
			if(elementType.getIncommings().contains(messageName.toString()) || elementType.getRequests().contains(messageName.toString())) {
				fromSenderConnections.add(connection.copy());
			}
		}
	}

	@Override
	public void removeMessageConnection(MessageConnection connection) {
		fromSenderConnections.remove(connection);
    	toReceiverConnections.remove(connection);
	}

	@Override
	public int hashCode() {
		// Based on the element path, so a detached element hashes to 0 and the hash changes
		// whenever the parent path changes.
		return Objects.hashCode(getElementPath());
	}

	@Override
	public String getAsJSON() throws ValueTypeException {
		ElementJSONFormatter formatter = new ElementJSONFormatter(this);
		return formatter.getAsString();
	}

	@Override
	public String getAsXML() throws ValueTypeException {
		ElementXMLFormatter formatter = new ElementXMLFormatter(this);
		return formatter.getAsString();
	}

	/**
	 * Only children with an index above 0 count; unindexed children with the same name are
	 * ignored.
	 */
	public boolean isChildWithNameExists(EName name) {
		boolean exists = false;
		for(TreeElement child : getChildren()) {
			if(child.getElement().getName().equals(name)) {
				if(child.getIndex() > 0) {
					exists = true;
					break;
				}
			}
		}
		return exists;
	}


	/**
	 * Maps tree elements to their elements in input order, returning a new mutable list.
	 */
	public static Collection<Element> getElements(Collection<TreeElement> linkedTreeElementList) {
		List<Element> elementList = new ArrayList<>(linkedTreeElementList.size());
		for(TreeElement treeElement : linkedTreeElementList) {
			elementList.add(treeElement.getElement());
		}
		return elementList;
	}

	/**
	 * Inverse of getElements, mapping each element to its tree element in order.
	 */
	public static Collection<TreeElement> getTreeElements(Collection<Element> elementList) {
		List<TreeElement> treeElementList = new ArrayList<>(elementList.size());
		for(Element element : elementList) {
			treeElementList.add(element.getTreeElement());
		}
		return treeElementList;
	}
}
