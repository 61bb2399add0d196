// Stub: replaces the maker's library com.melrelia.common.utils (written from the project's callers).
package com.melrelia.common.utils;

/** A type descriptor of a tree element or workflow node. */
public interface NodeType extends Comparable<NodeType> {

	String getName();

	String getNamespace();

	/** Class path of the implementing class, relative to the provider package. */
	String getClassPath();

	boolean hasStaticConfigs();
}
