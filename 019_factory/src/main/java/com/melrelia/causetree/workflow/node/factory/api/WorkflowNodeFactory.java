package com.melrelia.causetree.workflow.node.factory.api;

import com.melrelia.causetree.workflow.api.WorkflowNode;
import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.valuebundle.core.ValueBundleCollection;

public interface WorkflowNodeFactory {
	
	WorkflowNodeType getWorkflowNodeType();
	
	/**
	 * The test expects the built node's type name to equal getWorkflowNodeType().getName().
	 */
	WorkflowNode buildWorkflowNode() throws WorkflowNodeFactoryException;
	
	ValueBundleCollection getStaticValueBundleCollection();
	
}
