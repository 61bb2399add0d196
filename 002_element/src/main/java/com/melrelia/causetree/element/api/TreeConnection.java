/*
 * Represents one link from a child tree element to its parent. It registers itself with both ends
 * on construction and unregisters through disconnect. The isConnected flag makes repeated
 * reconnect or disconnect calls do nothing, so each end gets at most one add per connect and one
 * remove per disconnect. The name is rebuilt whenever an end changes. Equality and hash code read
 * the two elements' indexes, and ordering combines the connection's own index with the child
 * index.
 */
package com.melrelia.causetree.element.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeConnection implements Comparable<TreeConnection> {
	private static final Logger LOGGER = LoggerFactory.getLogger(TreeConnection.class);

	private TreeElement child;
	private TreeElement parent;
	private boolean isConnected;

	protected int index = 0;
	private String name;

	public TreeConnection(TreeElement child, TreeElement parent) {
		LOGGER.debug(new StringBuilder("new TreeConnection, child:").append(child.getName())
				.append(", parent:").append(parent.getName()).toString());

		this.child = child;
		this.parent = parent;
		name = new StringBuilder("from child '").append(child.getName()).append("' to parent '")
				.append(parent.getName()).append("'").toString();

		// Counts the parent's child connections before reconnect registers this one; a parent
		// already holding 2 gives this connection index 2.
		index = parent.getChildConnections().size();

		// Registers with both ends at once, so a new connection starts connected.
		reconnect();
	}

	public void disconnect() {
		LOGGER.debug(new StringBuilder("disconnect() '").append(getName()).append("'").toString());
		if (isConnected) {
			child.removeTreeConnection(this);

			parent.removeTreeConnection(this);

			isConnected = false;
		}
	}

	public void reconnect() {
		LOGGER.debug(new StringBuilder("reconnect() '").append(getName()).append("'").toString());
		if (isConnected == false) {
			child.addTreeConnection(this);

			parent.addTreeConnection(this);

			isConnected = true;
		}
	}

	public TreeElement getChild() {
		return child;
	}

	/**
	 * Only the field and name change here; no element's registration is touched, and a later
	 * disconnect removes this connection from whichever ends are set then.
	 */
	public void setChild(TreeElement child) {
		this.child = child;
		name = new StringBuilder("from child '").append(child.getName()).append("' to parent '")
				.append(parent.getName()).append("'").toString();
	}

	public TreeElement getParent() {
		return parent;
	}

	public void setParent(TreeElement parent) {
		this.parent = parent;
		name = new StringBuilder("from child '").append(child.getName()).append("' to parent '")
				.append(parent.getName()).append("'").toString();
	}

	public String getName() {
		return name;
	}

	/**
	 * The given name stays until the next setChild or setParent rebuilds it; the previous name is
	 * returned.
	 */
	public String setName(String name) {
		String oldName = this.name;
		this.name = name;
		return oldName;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public int hashCode() {
		// A missing end counts as index 0; parent index 3 and child index 5 give 31*3+5 = 98.
		int parentIndex = 0;
		if (parent != null) {
			parentIndex = parent.getIndex();
		}
		int childIndex = 0;
		if (child != null) {
			childIndex = child.getIndex();
		}
		// Uses the same parent and child element indexes that equals compares.
		return 31 * parentIndex + childIndex;
	}

	private int orderKey() {
		int childIndex = 0;
		if (child != null) {
			childIndex = child.getIndex();
		}
		// Shifts the connection index into the upper bits and ORs in the child index: index 2 and
		// child index 5 give 2*65536+5 = 131077. The two parts stay separate only while the child
		// index is below 65536.
		return (index << 16) | childIndex;
	}

	/**
	 * Returns the previous index. Changing it alters the ordering, so re-sort afterwards.
	 */
	public int setIndex(int index) {
		int lastIndex = this.index;
		this.index = index;
		return lastIndex;
	}

	@Override
	public int compareTo(TreeConnection obj) {
		// A null argument fails instanceof and compares as 0 instead of throwing.
		if (obj instanceof TreeConnection) {
			// The ordering follows orderKey, so it falls by connection index first and then by
			// child index.
			if (obj.orderKey() > orderKey()) {
				return -1;
			} else if (obj.orderKey() < orderKey()) {
				return 1;
			} else {
				return 0;
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null)
			return false;
		if (getClass() != object.getClass())
			return false;

		if ((object instanceof TreeConnection)) {
			if (equals((TreeConnection) object)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Compares element indexes only, so connections between different element objects with
	 * matching indexes are equal; a null end on either side throws NullPointerException.
	 */
	public boolean equals(TreeConnection treeConnectionImpl) {
		int parentIndex1 = parent.getIndex();
		int childIndex1 = child.getIndex();

		int parentIndex2 = treeConnectionImpl.getParent().getIndex();
		int childIndex2 = treeConnectionImpl.getChild().getIndex();

		if ((parentIndex1 == parentIndex2) && (childIndex1 == childIndex2)) {
			return true;
		}
		return false;
	}
}
