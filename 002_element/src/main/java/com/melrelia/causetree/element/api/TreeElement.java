/*
 * Node of the cause tree that wraps an Element and links to other nodes through TreeConnection
 * objects, which call addTreeConnection and removeTreeConnection on both ends as they connect or
 * disconnect. Its index matters beyond position, since TreeConnection equality, hashing and
 * ordering all read it. It also holds sender and receiver message connections, linked elements and
 * element paths, and renders itself as XML or JSON.
 */
package com.melrelia.causetree.element.api;

import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.ValueTypeException;

import java.util.Collection;

public interface TreeElement extends Comparable<TreeElement> {
	Element getElement();

	int getIndex();

	int setIndex(int index);

	void indexChanged(int oldIndex, int newIndex);

	EName getName();

	void addTreeConnection(TreeConnection treeConnection);

	void removeTreeConnection(TreeConnection treeConnection);

	TreeElement getParent();

	Collection<TreeElement> getChildren();

	Collection<TreeConnection> getParentConnections();

	Collection<TreeConnection> getChildConnections();

	boolean isRoot();

	String getAsXML() throws ValueTypeException;

	String getAsJSON() throws ValueTypeException;

	void setParentElementPath(ElementPath parentElementPath);

	ElementPath getParentElementPath();

	ElementPath getElementPath();

	boolean isChildWithNameExists(EName name);

	Collection<MessageConnection> getSenderConnections();

	Collection<MessageConnection> getReceiverConnections();

	void addMessageConnections(Collection<MessageConnection> messageConnections);

	void addMessageConnection(MessageConnection messageConnection);

	void removeMessageConnection(MessageConnection messageConnection);

	/**
	 * Add a linked Element
	 */
	void addLinkedParent(TreeElement linkedParent);

	/**
	 * Remove a linked Element
	 */
	void removeLinkedParent(TreeElement linkedParent);

	void addLinkedElements(Collection<TreeElement> linkedElements);

	void removeLinkedElements(Collection<TreeElement> linkedElements);
}
