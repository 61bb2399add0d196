/*
 * Keeps an element table's flat, index-ordered list of tree elements in step with the tree's
 * parent and child connections. Adding places an element right after the whole branch of its
 * left-hand sister, or right after its parent when it has none. Removing an element or a branch
 * first moves its connection to the last sibling position, so the remaining siblings close the
 * gap. Deleting a branch rebuilds the table without the gap, and reordering branches renumbers
 * connections with changeIndexOfConnection before the table moves its blocks. Apart from the
 * IllegalArgumentException on a null path or connection, the methods catch and log their
 * exceptions, so failures show up only as false, null or a partly changed table.
 */
package com.melrelia.causetree.element.tree.provider;

import com.melrelia.causetree.element.api.TreeConnection;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.tree.api.BranchRepresentation;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for the element-table
 */
public class ElementTableHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(ElementTableHelper.class);

  /**
   * add an {@code treeElement} to this table.
   * 
   * @param elementTable
   *          to be used
   * @param parentPath
   *          of the {@code treeElement} to be added
   * @param treeElement
   *          to be added
   * 
   * @return if successfull returns true : otherwise false
   */
  public static boolean addElement(ElementTable elementTable, ElementPath parentPath,
      TreeElement treeElement) {
    LOGGER.debug("addElement() - name:'" + treeElement.getElement().getName() + "'");
    // A null parent path becomes an empty path, so the new path can still be derived by appending
    // the element's name.
    if (parentPath == null) {
      parentPath = new ElementPath();
    }
    ElementPath elementPath = parentPath.getElementPathWithAddedName(treeElement.getElement()
        .getName());
    LOGGER.debug("addElement() - treeElement path :" + elementPath);
    LOGGER.debug(elementTable.toString("before add - treeElement table"));
    // Stays 0 when the parent is not in the table, so an accepted root element goes to the front
    // of the table.
    int index = 0;
    try {
      if (elementTable.containsElement(parentPath)) {
        TreeElement parent = elementTable.getElement(parentPath);
        int parentIndex = parent.getIndex();
        // Works on a copy of the parent's child connections; the list only supplies the last and
        // next-to-last sister.
        List<TreeConnection> parentChildConnections = new ArrayList<>(parent.getChildConnections());
        int sisterPointer = parentChildConnections.size() - 1;
        if (sisterPointer >= 0) {
          TreeConnection leftSisterConnection = parentChildConnections.get(sisterPointer);
          TreeElement leftSister = leftSisterConnection.getChild();
          // If the last connection already points to an element with the same name, that
          // connection belongs to the element being added, so its left sister is the one before
          // it; if there is none, the element goes right after the parent.
          if (leftSister.getElement().getName().equals(treeElement.getElement().getName())) {
            LOGGER.debug("treeElement added with connected parent connection (build by designer)");
            sisterPointer--;
            if (sisterPointer >= 0) {
              leftSisterConnection = parentChildConnections.get(sisterPointer);
              leftSister = leftSisterConnection.getChild();
            }
            else {
              leftSister = null;
              index = parentIndex + 1;
            }
          }

          if (leftSister != null) {
            LOGGER.debug("left hand sister:'" + leftSister.getElement().getName() + "'");
            // The new element goes after the left sister's whole branch: for a sister at index 4
            // whose list from getElementList with true holds 3 elements, the index is 7.
            List<TreeElement> list = elementTable.getElementList(leftSister, true);
            index = leftSister.getIndex() + list.size();
          }
        }
        else {
          LOGGER.debug("parents child-connections size = 0");
          // With no children yet, the element directly follows its parent: a parent at 2 gives
          // index 3.
          index = parentIndex + 1;
        }
        LOGGER.debug("index of the new treeElement:" + index);
      }
      else {
        // A missing parent is only allowed for an element whose type is a root type; any other
        // element is rejected without touching the table.
        if (treeElement.getElement().getElementType().isRootType() == false) {
          LOGGER.error(
              "Element has no parent and it is NOT a root type; Given parent path is '{}'!",
              parentPath);
          return false;
        }
        LOGGER.debug("treeElement is root!");
      }
      try {
        elementTable.addElement(elementPath, index, treeElement);
      }
      catch (ElementTableException ex) {
        LOGGER.error("ElementTableException:", ex);
        return false;
      }
      LOGGER.debug("added treeElement! treeElement path :" + elementPath + ", index :" + index);
      LOGGER.debug(elementTable.toString("after add - treeElement table"));
    }
    catch (RuntimeException ex) {
      LOGGER.error("RuntimeException:", ex);
      return false;
    }
    catch (ElementTableException ex) {
      LOGGER.error("ElementTableException:", ex);
      return false;
    }
    // A logged exception and the non-root case without a parent both return false.
    return true;
  }

  /**
   * remove an {@code treeElement} from this table.
   * 
   * @param elementTable
   *          to be used
   * @param elementPath
   *          target
   * 
   * @return TreeElement
   */
  public static TreeElement removeElement(ElementTable elementTable, ElementPath elementPath) {
    LOGGER.debug("removeElement()");
    // A null path is thrown to the caller instead of being logged like the other failures.
    if (elementPath == null) {
      LOGGER.error("elementPath is null");
      throw new IllegalArgumentException("elementPath is null");
    }
    LOGGER.debug("elementPath:" + elementPath);
    TreeElement removedElement = null;
    try {
      // The element leaves the table first; its parent is then looked up through the parent path
      // the removed element still reports.
      removedElement = elementTable.removeElement(elementPath);
      LOGGER.debug("removed treeElement! elementPath:" + elementPath + "'");
      LOGGER.debug(elementTable.toString("elementTable"));
      // correction for the connections of the parent
      TreeElement parentElement = elementTable.getElement(removedElement.getParentElementPath());
      // The copied list holds the same connection objects, so the index changes below act on the
      // parent's real connections, while the sorting affects only the copy.
      List<TreeConnection> childConnections = new ArrayList<>(parentElement.getChildConnections());
      int lastChildConnectionIndex = childConnections.size() - 1;
      ArrayList<TreeConnection> list = new ArrayList<>(removedElement
          .getParentConnections());
      // Moves the removed element's first parent connection to the last sibling position, shifting
      // the later siblings down: with four children and the removed one at 1, indexes 2 and 3
      // become 1 and 2 and the removed one gets 3.
      changeIndexOfConnection(childConnections, list.get(0).getIndex(),
          lastChildConnectionIndex);
    }
    catch (RuntimeException ex) {
      // Failures are only logged; the result is null if the table removal failed, and the removed
      // element if only the connection correction failed.
      LOGGER.error("RuntimeException:", ex);
    }
    catch (ElementTableException ex) {
      LOGGER.error("ElementTableException:", ex);
    }

    return removedElement;
  }
  
  /**
   * remove an branch from this table.
   * 
   * @param elementTable
   *          to be used
   * @param treeConnection
   *          defines the branch
   */
  public static void removeBranch(ElementTable elementTable, TreeConnection treeConnection) {
    LOGGER.debug("removeBranch()");
    // Unlike the other failures, a null connection is thrown to the caller.
    if (treeConnection == null) {
      throw new IllegalArgumentException("treeConnection is null");
    }
    try {
      TreeElement parent = treeConnection.getParent();
      TreeElement child = treeConnection.getChild();

      LOGGER.debug("removeBranch inclusive treeElement '" + child.getElement().getName()
          + "' from parent '" + parent.getElement().getName() + "'");

      List<TreeConnection> childConnections = new ArrayList<>(parent
          .getChildConnections());
      int lastChildConnectionIndex = childConnections.size() - 1;
      // The branch's connection is pushed to the last sibling index first, so the remaining
      // siblings close the gap before the elements themselves are deleted.
      changeIndexOfConnection(childConnections, treeConnection.getIndex(),
          lastChildConnectionIndex);
      // delete the branch
      BranchRepresentation branchRepresentation = elementTable.calculateBranch(child.getIndex());
      deleteBranch(elementTable, branchRepresentation);
    }
    catch (Exception ex) {
      LOGGER.error("Exception:", ex);
    }
  }

  /**
   * change the block {@code elementIndexArray} of the branches in the given {@code elementTable}.
   * 
   * @param elementTable
   *          target
   * @param childConnections
   *          connections of the childs (targets)
   * @param oldConnectionIndex
   *          position of the child
   * @param newConnectionIndex
   *          new target position of the child
   */
  public static void changeBranchBlocks(ElementTable elementTable,
      List<TreeConnection> childConnections, int oldConnectionIndex, int newConnectionIndex) {

    LOGGER.debug("changeBranchBlocks() - oldConnectionIndex:'" + oldConnectionIndex
        + "', newConnectionIndex:'" + newConnectionIndex + "'");
    int firstElementIndex = 0;
    int connectionIndex = 0;
    int childElementIndex = 0;
    int startIndexConnection = 0;

    // One slot per child, filled by connection index, so the connection indexes must run from 0 to
    // size - 1 for every slot to be filled.
    Integer[] elementIndexArray = new Integer[childConnections.size()];
    // Sorts the caller's own list in place.
    Collections.sort(childConnections);
    try {
      // calculates for all needed ranges (beginIndex >> endIndex), collected in the map
      for (TreeConnection childConnection : childConnections) {
        connectionIndex = childConnection.getIndex();
        childElementIndex = childConnection.getChild().getIndex();
        LOGGER.debug("connectionIndex:" + connectionIndex + ", childIndex:" + childElementIndex);
        if (connectionIndex == 0) {
          // The table index of the child at connection 0 is kept and later handed to changeIndex
          // as the first element index.
          firstElementIndex = childElementIndex;
        }
        elementIndexArray[connectionIndex] = childElementIndex;
      }
      // The branch ranges are computed from the old order, before any connection index changes.
      Map<Integer, BranchRepresentation> branchMap = elementTable
          .calculateBranchMap(elementIndexArray);
      // corrects the connections index
      changeIndexOfConnection(childConnections, oldConnectionIndex, newConnectionIndex);
      // new order of indices
      List<Integer> startIndexConnectionList = new ArrayList<>(childConnections.size());
      // The child start indexes are read in the order the list has after changeIndexOfConnection
      // renumbered and re-sorted it.
      for (TreeConnection childConnection : childConnections) {
        connectionIndex = childConnection.getIndex();
        startIndexConnection = childConnection.getChild().getIndex();
        startIndexConnectionList.add(startIndexConnection);
      }
      // changes the table according to the changed child-indexes
      elementTable.changeIndex(branchMap, startIndexConnectionList, firstElementIndex);
      elementTable.toString("changeBranchBlocks");
      branchMap.clear();
    }
    catch (Exception ex) {
      LOGGER.error("Exception:", ex);
    }
  }

  /**
   * changes the {@code elementPath} in the branch of this {@code treeElement}.
   * 
   * @param elementTable
   *          to be used
   * @param treeElement
   *          target
   * @param newName
   *          to be replaced at the level in the {@code elementPath} of the {@code treeElement}
   */
  public static void changeElementPathesInBranch(ElementTable elementTable,
      TreeElement treeElement, EName newName) {
    LOGGER.debug("changeElementPathesInBranch()");
    try {
      ElementPath elementPath = treeElement.getElementPath();
      // An element without a path is treated as detached, and nothing is renamed.
      if (elementPath == null) {
        LOGGER.error("treeElement is detached");
        return;
      }
      // The level is the element's own path length, so the same position is replaced in its path
      // and in the path of each element listed for its branch.
      int level = elementPath.size();
      changeElementPath(elementTable, treeElement, newName, level);
      // this branch
      List<TreeElement> children = elementTable.getElementList(treeElement, false);
      for (TreeElement child : children) {
        changeElementPath(elementTable, child, newName, level);
      }
    }
    catch (RuntimeException ex) {
      LOGGER.error("RuntimeException:", ex);
    }
    catch (ElementTableException ex) {
      LOGGER.error("ElementTableException:", ex);
    }
  }

  /**
   * to remove a complete branch
   * 
   * @param elementTable
   *          to be used
   * @param branchRepresentation
   *          to be deleted
   */
  public static void deleteBranch(ElementTable elementTable, BranchRepresentation branchRepresentation) {
    LOGGER.debug("deleteBranch()");
    try {
      int startIndex = branchRepresentation.getStart();  // startIndex is the removed element
      // The whole table is scanned, not only the branch, because every element after the branch
      // must move down.
      int endIndex = elementTable.size() - 1;
      int range = branchRepresentation.getRange();
      LOGGER.debug("deleteBranch, startIndex:" + startIndex + ", endIndex:" + endIndex
          + ", step:" + range);
      // Kept elements are collected in a temporary table at their new indexes before the real
      // table is cleared.
      ElementTable elementTableTemp = new ElementTable();

      ElementPath elementPath = null;
      TreeElement treeElement = null;
      int index = -1;

      for (int c = 0; c <= endIndex; c++) {
        treeElement = elementTable.getElement(c);
        elementPath = treeElement.getElementPath();
        index = -1;
        if (c < startIndex) {
          LOGGER.debug("treeElement is before branch - elementPath:" + elementPath);
          index = c;
          elementTableTemp.addElement(elementPath, index, treeElement);
        }
        else if (c >= startIndex + range) {
          LOGGER.debug("treeElement is after branch - elementPath:" + elementPath);
          // Elements after the branch move down by its range: with start 3 and range 4, index 7
          // becomes 3 and index 9 becomes 5.
          index = c - range;
          elementTableTemp.addElement(elementPath, index, treeElement);
        }
        else {
          LOGGER.debug("treeElement is in branch - elementPath:" + elementPath);
          // Branch elements are not kept; their index is set to -1 and every parent connection
          // they hold is disconnected.
          treeElement.setIndex(index);
          Collection<TreeConnection> treeConnectionList = treeElement.getParentConnections();
          if (treeConnectionList != null && treeConnectionList.size() > 0) {
            // disconnect is called while iterating a copy, so the element's own connection
            // collection may change during the loop.
            List<TreeConnection> treeConnectionListCopy = 
                new ArrayList<>(treeConnectionList.size());
            for (TreeConnection treeConnection : treeConnectionList) {
              treeConnectionListCopy.add(treeConnection);
            }
            for ( TreeConnection treeConnection : treeConnectionListCopy) {
              LOGGER.debug("disconnect parent treeConnection");
              treeConnection.disconnect();
            }
          }
        }
      }
      // The caller's table takes the kept elements at their new indexes.
      elementTable.removeAllElements();
      // Each kept element is re-added under its path at the index it now reports.
      for (TreeElement keptElement : elementTableTemp.getElementList()) {
        elementTable.addElement(keptElement.getElementPath(), keptElement.getIndex(), keptElement);
      }
      elementTableTemp = null;
      LOGGER.debug(elementTable.toString("deleteBranch"));
    }
    catch (RuntimeException ex) {
      LOGGER.error("RuntimeException:", ex);
    }
    catch (ElementTableException ex) {
      LOGGER.error("ElementTableException:", ex);
    }
  }

  /**
   * change the name of an element-path in this branch
   * 
   * @param elementTable
   *          to be used
   * @param treeElement
   *          target
   * @param newName
   *          new name
   * @param level
   *          of interest
   */
  public static void changeElementPath(ElementTable elementTable, TreeElement treeElement,
      EName newName, int level) {
    LOGGER.debug("changeElementPath()");
    try {
      ElementPath elementPath = treeElement.getElementPath();
      // The old path is copied before the change so the table can still find the entry under its
      // previous key.
      ElementPath oldElementPath = elementPath.copy();
      // Only the part at the given level is replaced; the result is a new path assigned here, and
      // the table maps the old path to it.
      elementPath = elementPath.getElementPathWithChangePart(level, newName);
      elementTable.changeElement(oldElementPath, elementPath);
    }
    catch (RuntimeException ex) {
      LOGGER.error("RuntimeException:", ex);
    }
    catch (ElementTableException ex) {
      LOGGER.error("ElementTableException:", ex);
    }
  }

  /**
   * change the index of an connection in this branch
   * 
   * @param treeConnectionList
   *          of the element to be used
   * @param currentIndex
   *          to be change from
   * @param newIndex
   *          to be change to
   */
  public static void changeIndexOfConnection(List<TreeConnection> treeConnectionList,
      int currentIndex, int newIndex) {
    LOGGER.debug("changeIndexOfConnection()");
    try {
      // Both indexes are clamped into 0 .. size - 1, so an out-of-range request moves the
      // connection to the first or last position.
      if (currentIndex < 0) {
        currentIndex = 0;
      }
      else
      if (currentIndex > treeConnectionList.size() - 1) {
        currentIndex = treeConnectionList.size() - 1;
      }
      if (newIndex < 0) {
        newIndex = 0;
      }
      else
      if (newIndex > treeConnectionList.size() - 1) {
        newIndex = treeConnectionList.size() - 1;
      }
      // Moving toward the front: connections from newIndex to currentIndex - 1 shift up by one and
      // the moved one takes newIndex; with indexes 0 to 4, moving 3 to 1 turns 1, 2, 3 into 2, 3,
      // 1.
      if (currentIndex > newIndex) {
        for (TreeConnection connection : treeConnectionList) {
          LOGGER.debug(" child:" + connection.getChild().getElement().getName() + ", parent:"
              + connection.getParent().getElement().getName());
          int index = connection.getIndex();
          if (index >= newIndex && index <= currentIndex) {
            if (currentIndex == index) {
              LOGGER.debug(" changed to new index:" + newIndex);
              connection.setIndex(newIndex);
            }
            else {
              index = index + 1;
              LOGGER.debug(" changed to higher index:" + index);
              connection.setIndex(index);
            }
          }
          else {
            LOGGER.debug(" no changing index:" + index);
          }
        }
      }
      else
      if (newIndex > currentIndex) {
        for (TreeConnection connection : treeConnectionList) {
          LOGGER.debug(" child:" + connection.getChild().getElement().getName() + ", parent:"
              + connection.getParent().getElement().getName());
          int index = connection.getIndex();
          if (index <= newIndex && index >= currentIndex) {
            if (currentIndex == index) {
              LOGGER.debug(" changed to new index:" + newIndex);
              connection.setIndex(newIndex);
            }
            else {
              index = index - 1;
              LOGGER.debug(" changed to lower index:" + index);
              connection.setIndex(index);
            }
          }
          else {
            LOGGER.debug(" no changing index:" + index);
          }
        }
      }
      else {
        LOGGER.debug("new and old-index is equal:" + newIndex);
      }
      // The list is re-sorted with the connections' natural order after the indexes changed; only
      // this list is reordered, not any collection it was copied from.
      Collections.sort(treeConnectionList);
    }
    catch (RuntimeException ex) {
      LOGGER.error("RuntimeException:", ex);
    }
  }
}
