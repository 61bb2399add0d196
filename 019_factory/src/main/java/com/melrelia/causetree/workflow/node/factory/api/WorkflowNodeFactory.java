/*
 * Declares what a node factory must provide: the node type it produces, a way to build a node of
 * that type that may fail with a checked exception, and a static value collection.
 */
package com.melrelia.causetree.workflow.node.factory.api;

import com.melrelia.causetree.workflow.api.WorkflowNode;
import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.valuebundle.core.ValueBundleCollection;

public interface WorkflowNodeFactory {
	
	WorkflowNodeType getWorkflowNodeType();
	
	/**
	 * The built node's type name equals getWorkflowNodeType().getName().
	 */
	WorkflowNode buildWorkflowNode() throws WorkflowNodeFactoryException;
	
	ValueBundleCollection getStaticValueBundleCollection();
	
}
