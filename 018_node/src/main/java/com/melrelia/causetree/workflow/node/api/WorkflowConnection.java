/*
 * Marker interface with no methods that stands for a workflow connection.
 */
package com.melrelia.causetree.workflow.node.api;

public interface WorkflowConnection {

}
