/*
 * Node type that reports which roles an element type plays and exposes its outgoings, incommings
 * and requests as string collections.
 */
package com.melrelia.causetree.element.api;

import com.melrelia.common.utils.NodeType;

import java.util.Collection;

public interface ElementType extends NodeType {
	boolean isRootType();

	boolean isLeafType();

	boolean isReceiverType();

	boolean isActivatableType();

	boolean isSenderType();

	Collection<String> getOutgoings();

	Collection<String> getIncommings();

	Collection<String> getRequests();
}
