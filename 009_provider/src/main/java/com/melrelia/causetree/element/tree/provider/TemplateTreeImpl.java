/*
 * Holds a template tree at position 0 and numbered copies built from it, each with its own copy of
 * the template's metadata. Adding a copy creates a tree numbered with the next index, rebuilds the
 * template's elements through the building-system sender under a root name derived from that
 * number, and repoints message connections that target template elements to the matching element
 * in the copy. A copy that fails to build is dropped again, and removal never takes the template.
 * The methods that read or change the list of trees are synchronized on this instance, and the
 * built flag only goes from false to true.
 */
package com.melrelia.causetree.element.tree.provider;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.MessageConnection;
import com.melrelia.causetree.element.api.TreeConnection;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.causetree.element.tree.api.TemplateTree;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeMetaData;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementNameException;
import com.melrelia.common.utils.ElementPath;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Implementation of the interface of {@code TemplateTree}.
 */
public class TemplateTreeImpl implements TemplateTree {

	private static final Logger LOGGER = LoggerFactory.getLogger(TemplateTreeImpl.class);
	/**
	 * Position 0 is the template and positions 1 .. lastIndex are copies, so the list size stays
	 * lastIndex + 1.
	 */
	private List<Tree> trees = new ArrayList<>();
	/**
	 * Number of the newest copy; it is passed to each new tree and used to number its root name.
	 */
	private int lastIndex = 0;
	private boolean isProjectRootTree;
	private ElementBuildingSystemSender sender;
	/**
	 * Set by setBuilt and never reset here.
	 */
	private boolean built;

	/**
	 * creates a new instance.
	 * 
	 * @param isProjectRootTree
	 *          true : otherwise false
	 * @param tree
	 *          -implementation
	 * @param sender
	 *          -instance to call the builder-system
	 */
	public TemplateTreeImpl(boolean isProjectRootTree, Tree tree, ElementBuildingSystemSender sender) {
		this.isProjectRootTree = isProjectRootTree;
		this.sender = sender;
		trees.add(0, tree);
	}

	@Override
	public synchronized Tree getTree() {
		return trees.get(0);
	}

	@Override
	public synchronized Tree getTree(int index) {
		return trees.get(index);
	}

	@Override
	public synchronized void incrementTree() {
		lastIndex++;
		Tree tree = new TreeImpl(isProjectRootTree, lastIndex);
		// Appends at lastIndex, which equals the current size; if copying fails,
		// copyElementsToNewTree removes this tree again and lowers lastIndex.
		trees.add(lastIndex, tree);
		copyElementsToNewTree(tree);
	}

	@Override
	public synchronized void incrementTree(int count) {
		for (int i = 0; i < count; i++) {
			incrementTree();
		}
	}

	@Override
	public synchronized void decrementTree(int count) {
		// Removes from the newest copy backwards: with lastIndex 3 and count 5 it removes 3, 2 and
		// 1 and then stops.
		int last = lastIndex;
		// the template tree at index 0 is never removed
		for (int i = last; i > last - count && i > 0; i--) {
			trees.remove(i);
			lastIndex--;
		}
	}

	@Override
	public synchronized void decrementTree() {
		if (lastIndex > 0) {
			trees.remove(lastIndex);
			lastIndex--;
		}
		else {
			throw new IllegalArgumentException("Cannot remove template tree (index = 0)");
		}
	}

	@Override
	public synchronized void clear() {
	  // The template stays as the only tree; the old list object is replaced, so a list obtained
	  // earlier from getTrees keeps the old copies.
	  ArrayList<Tree> treesCopy = new ArrayList<>();
	  treesCopy.add(trees.get(0));
	  trees = treesCopy;
	  lastIndex = 0;
	}

	@Override
	public synchronized boolean isMultiple() {
		if (trees.size() > 1) {
			return true;
		}
		return false;
	}

	private void copyElementsToNewTree(Tree dest) {

		Tree source = trees.get(0);
		TreeMetaData projectData = source.getTreeMetaData();
		if (projectData == null) {
			// Checked before the try block, so this exception is not caught below and reaches the
			// caller of incrementTree.
			throw new NullPointerException("project data is null");
		}
		dest.setTreeMetaData(projectData.copy());

		boolean copied = false;
		try {
			List<TreeElement> elementList = source.getTreeElementList();
			for (TreeElement treeElement : elementList) {
				ElementPath elementPath = treeElement.getElementPath();
				// The element's root part is renamed with the copy's number, giving the path it
				// will have in the new tree.
				ElementPath newElementPath = iterateRootElementPath(elementPath, dest
						.getIndex());
				Element element = sender
						.initiateElementBuilding(dest.getTreeMetaData().getProjectHome(), treeElement
								.getElement().getElementType(), newElementPath);
				TreeElement newTreeElement = element.getTreeElement();
				if (!dest.addTreeElement(newElementPath.getParentElementPath(), newTreeElement))
					throw new ElementTableException("element '" + newElementPath + "' not added to the copy");
				// The copy sends to the copies of the template's destinations in this tree; other
				// destinations (other trees, workflows) are kept.
				for (MessageConnection connection : treeElement.getReceiverConnections()) {
					URI destination = connection.getDestination();
					if (destination.getPath() != null && source.hasTreeElement(new ElementPath(destination.getPath())))
						destination = iterateRootElementPath(new ElementPath(destination.getPath()), dest.getIndex()).toElementUri();
					MessageConnection copy = new MessageConnection(destination, new HashSet<>(connection.getActivatedMessages()));
					copy.setPersistence(connection.isPersistence());
					newTreeElement.addMessageConnection(copy);
				}
				TreeElement newParent = newTreeElement.getParent();
				if (newParent != null) {
					// The copy receives a connection built from itself and its parent.
					newTreeElement.addTreeConnection(new TreeConnection(newTreeElement, newParent));
				}
			}
			copied = true;
		} catch (ElementNameException ex) {
			LOGGER.error("ElementNameException: ", ex);
		} catch (ElementTableException ex) {
			LOGGER.error("ElementTableException: ", ex);
		} catch (Exception ex) {
			LOGGER.error("Exception: ", ex);
		}
		// Any caught exception stops the copy midway, and the half-filled tree is removed from the
		// list.
		if (!copied) {
			trees.remove(lastIndex);
			lastIndex--;
		}
	}

	private ElementPath iterateRootElementPath(ElementPath elementPath, int number)
			throws ElementNameException {
		EName rootName = elementPath.getRootName();
		// Only the root part changes, to the name that rootName.copy(number) returns; all other
		// path parts stay.
		return elementPath.getElementPathWithChangedRoot(rootName.copy(number));
	}

	@Override
	public synchronized List<Tree> getTrees() {
		// Returns the live list, not a copy.
		return trees;
	}

	@Override
	public EName getRootName() throws ElementTableException {
		return getTree().getRootTreeElement().getName();
	}

	@Override
  public boolean isBuilt() {
    return built;
  }

  @Override
  public void setBuilt() {
    built = true;
  }
}
