/*
 * Marker interface with no methods, used only as a type tag.
 */
package com.melrelia.causetree.workflow.node.api;

public interface NullNode {

}
